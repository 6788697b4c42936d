/*
 * Hosts sign-in and the campus WebView in one activity. show reads the calendar token from Prefs
 * on every create and new intent and picks the panel or the page. Both sign-in paths store the
 * token and funnel into onSignedIn: a pasted token, or a Google credential exchanged through
 * Api.google. onSignedIn posts a welcome, starts a sync, asks to pin the widget and calls show
 * again. Sign-out clears the token and the cached payload and redraws the widgets. Coroutines run
 * on a Main scope that is cancelled in onDestroy.
 */
package `in`.obvelin.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import `in`.obvelin.app.databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one screen: the sign-in panel while signed out, the campus site in a WebView
 * once a calendar token is stored.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var b: ActivityMainBinding
    /**
     * The Main dispatcher makes work resume on the UI thread after each suspension.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Guards the one-time WebView setup, since show runs again on every new intent and every
     * sign-in.
     */
    private var webReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnPasteToken.setOnClickListener { pasteToken() }
        b.btnGoogle.setOnClickListener { signInWithGoogle() }
        b.web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                b.progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                b.progress.visibility = View.GONE
                // A rotated remember-me cookie is kept, except from the login pages.
                if (!WebSession.isLoginPage(url)) WebSession.capture(this@MainActivity)
            }
        }
        // Android 13 and later ask for the notification permission, once.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, so later show(intent) calls from sign-in or sign-out
        // use the latest link rather than the launch intent.
        setIntent(intent)
        show(intent)
    }

    override fun onPause() {
        super.onPause()
        WebSession.flush()
    }

    override fun onDestroy() {
        // Cancels any pending sign-in or diagnostics coroutine, so it can't show a toast or dialog
        // on a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }

    /** Sign-in panel while signed out; otherwise the page the intent links to. */
    private fun show(intent: Intent?) {
        // Signed in means a stored calendar token that isn't blank; the panel and the WebView
        // always get opposite visibilities.
        val signedIn = !Prefs(this).calendarToken.isNullOrBlank()
        b.signIn.visibility = if (signedIn) View.GONE else View.VISIBLE
        b.web.visibility = if (signedIn) View.VISIBLE else View.GONE
        if (!signedIn) return
        if (!webReady) {
            WebSession.configure(b.web)
            b.web.settings.javaScriptEnabled = true
            webReady = true
        }
        // Called before loadUrl every time, so whatever it sets is in place for the page load.
        WebSession.inject(this)
        // A non-blank open_url extra wins, then the intent's data URI, else MY_CAMPUS; for
        // example, an open_url of one space falls through.
        val url = intent?.getStringExtra("open_url")?.takeIf { it.isNotBlank() }
            ?: intent?.dataString ?: MY_CAMPUS
        b.web.loadUrl(url)
    }

    private fun pasteToken() {
        // Surrounding whitespace is trimmed; an empty result shows an inline error and stores
        // nothing.
        val token = b.editToken.text?.toString()?.trim().orEmpty()
        if (token.isEmpty()) {
            b.editToken.error = "Paste your calendar token first"
            return
        }
        Prefs(this).calendarToken = token
        onSignedIn()
    }

    private fun onSignedIn() {
        // The welcome uses whatever name is stored so far, and the sync is started but not
        // awaited. show runs last so the WebView opens on the current intent's link.
        Welcome.post(this, Prefs(this).userName)
        CampusApp.refreshNow(this)
        WidgetPrompt.request(this)
        show(intent)
    }

    private fun signInWithGoogle() {
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetGoogleIdOption.Builder()
                .setServerClientId(BuildConfig.GOOGLE_WEB_CLIENT_ID)
                .setFilterByAuthorizedAccounts(false)
                .build())
            .build()
        scope.launch {
            // Every outcome becomes null on success or a message; only a message is toasted, after
            // the try.
            val problem = try {
                val credential = CredentialManager.create(this@MainActivity)
                    .getCredential(this@MainActivity, request).credential
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                // Only the network exchange moves to IO; the credential call and the Prefs writes
                // stay on Main.
                val reply = withContext(Dispatchers.IO) { Api.google(idToken) }
                if (reply.optBoolean("ok")) {
                    val prefs = Prefs(this@MainActivity)
                    // getString throws if ok is true but the token is absent, which ends in the
                    // generic failure branch.
                    prefs.calendarToken = reply.getString("token")
                    // A blank name clears the stored name rather than keeping the previous one.
                    prefs.userName = reply.optString("name").ifBlank { null }
                    onSignedIn()
                    null
                } else {
                    "Sign-in refused: " + reply.optString("err", "unknown account")
                }
            } catch (e: GetCredentialCancellationException) {
                "Sign-in cancelled"
            } catch (e: Exception) {
                "Sign-in failed: ${e.message ?: e}"
            }
            problem?.let { toast(it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_WIDGET, 0, "Add campus widget")
        menu.add(0, MENU_TIMETABLE, 0, "Add timetable widget")
        menu.add(0, MENU_DIAGNOSTICS, 0, "Diagnostics")
        menu.add(0, MENU_SIGN_OUT, 0, "Sign out")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_WIDGET -> if (!WidgetPrompt.request(this)) toast("Campus widget: already placed, or this launcher can't add it")
            MENU_TIMETABLE -> if (!WidgetPrompt.requestTimetable(this)) toast("Timetable widget: already placed, or this launcher can't add it")
            MENU_DIAGNOSTICS -> diagnostics()
            MENU_SIGN_OUT -> signOut()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun diagnostics() {
        scope.launch {
            // The report may suspend; the dialog is built only after it returns.
            val report = Diagnostics.report(this@MainActivity)
            AlertDialog.Builder(this@MainActivity)
                .setTitle("Diagnostics")
                .setMessage(report)
                .setPositiveButton("Send test notification") { _, _ -> Diagnostics.testNotification(this@MainActivity) }
                .setNegativeButton("Close", null)
                .show()
        }
    }

    private fun signOut() {
        // The site session is cleared first, then the token, so the show call below falls back to
        // the sign-in panel.
        WebSession.clear(this)
        val prefs = Prefs(this)
        prefs.calendarToken = null
        // The signed-out widgets show no cached data of the previous user.
        prefs.widgetPayload = null
        prefs.widgetEtag = null
        prefs.userName = null
        // Both widgets are redrawn after the payload is cleared, so they render the signed-out
        // state.
        CampusWidget.refreshAll(this)
        TimetableWidget.refreshAll(this)
        show(intent)
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    companion object {
        private const val MY_CAMPUS = "https://campusnest.example/mycampus.php"
        private const val MENU_WIDGET = 1
        private const val MENU_TIMETABLE = 2
        private const val MENU_DIAGNOSTICS = 3
        private const val MENU_SIGN_OUT = 4
    }
}
