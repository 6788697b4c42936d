package `in`.obvelin.app

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

/**
 * Keeps the website's remember-me cookie in the WebView so a signed-in
 * student stays signed in across app restarts: the stored token is injected
 * into the cookie store before loads, and a rotated value is captured back
 * into prefs.
 */
object WebSession {
    private const val HOST = "https://campusnest.example"
    private const val COOKIE = "obvelin_rm"

    fun configure(web: WebView) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Only first-party cookies are accepted in this WebView.
        cm.setAcceptThirdPartyCookies(web, false)
    }

    /** Seed the stored token into the store before the WebView loads. */
    fun inject(ctx: Context) {
        val token = Prefs(ctx).rememberToken ?: return
        val cm = CookieManager.getInstance()
        cm.setCookie(HOST,
            "$COOKIE=$token; Path=/; Domain=${Uri.hostOf(HOST)}; Max-Age=10368000; Secure; SameSite=Lax")
        cm.flush()
    }

    /** Pull a (possibly rotated) remember-me token out of the store into prefs. */
    fun capture(ctx: Context) {
        val cookies = CookieManager.getInstance().getCookie(HOST) ?: return
        // getCookie returns "name=value; name=value". Only the text before the first '=' is cut,
        // so '=' characters inside the token survive.
        val fresh = cookies.split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }
            ?.substringAfter('=') ?: return
        // Only a value longer than 40 characters that contains ':' is stored. Anything else leaves
        // the saved token alone.
        if (fresh.length > 40 && fresh.contains(':')) {
            val prefs = Prefs(ctx)
            if (prefs.rememberToken != fresh) prefs.rememberToken = fresh
        }
    }

    fun flush() = CookieManager.getInstance().flush()

    /** Forget the session (sign-out): drop the stored token + site cookies. */
    fun clear(ctx: Context) {
        Prefs(ctx).rememberToken = null
        val cm = CookieManager.getInstance()
        // This removes every cookie in the WebView store, not only this host's cookies.
        cm.removeAllCookies(null)
        cm.flush()
    }

    private object Uri {
        fun hostOf(base: String) = base.substringAfter("://").substringBefore('/').substringBefore(':')
    }

    fun isLoginPage(url: String?): Boolean =
        url != null && (url.contains("/login.php") || url.contains("/auth/google.php"))
}
