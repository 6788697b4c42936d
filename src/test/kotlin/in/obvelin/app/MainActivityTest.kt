/*
 * Drives MainActivity through Robolectric: both sign-in paths, links from intents, remember-me
 * cookie capture, sign-out and the diagnostics dialog. Each test launches a fresh activity with
 * launch and reads its views through binding. Notifications, toasts, widgets and the WebView are
 * inspected through Robolectric shadows. Tests that need the network start TestBackend first, and
 * asynchronous work is awaited with settle until a condition holds.
 */
package `in`.obvelin.app

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import `in`.obvelin.app.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every read builds a new Prefs; the shared per-context store means it sees the
     * activity's writes.
     */
    private val prefs get() = Prefs(app)

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun ActivityMainBinding.url() = shadowOf(web).lastLoadedUrl

    /**
     * Binds again from the activity's root view, since the activity's own binding is private.
     */
    private fun binding(c: org.robolectric.android.controller.ActivityController<MainActivity>) =
        ActivityMainBinding.bind(c.get().findViewById(R.id.rootView))

    private fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * Reads the title extra; the result is null when no notification with that id was posted.
     */
    private fun notificationTitle(id: Int) = notification(id)?.extras?.getCharSequence("android.title")?.toString()

    /** Runs [click] with the Google sign-in stand-in answering for [email], until sign-in ends. */
    private fun withGoogleAccount(email: String, click: () -> Unit) {
        // The property is cleared in finally, so a failed assertion can't leak the account into
        // later tests.
        System.setProperty("stub.google.account", email)
        try {
            click()
            // Waits until either outcome is visible: a stored token on success or any toast on
            // failure.
            settle { prefs.calendarToken != null || ShadowToast.getTextOfLatestToast() != null }
        } finally {
            System.clearProperty("stub.google.account")
        }
    }

    @Test
    fun signedOutShowsTheSignInPanel() {
        val b = binding(launch())
        assertEquals(View.VISIBLE, b.signIn.visibility)
        assertEquals(View.GONE, b.web.visibility)
        assertEquals("Sign in with Google", b.btnGoogle.text.toString())
        assertEquals("Calendar token", b.editToken.hint.toString())
    }

    @Test
    fun pastedTokenSignsIn() {
        TestBackend.start()
        // Pin support is switched on so the widget prompt in onSignedIn can place the campus
        // widget, which isPlaced checks below.
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        val b = binding(launch())
        // The first click has an empty field: the inline error shows and no token is stored.
        b.btnPasteToken.performClick()
        assertEquals("Paste your calendar token first", b.editToken.error?.toString())
        assertNull(prefs.calendarToken)

        // Leading and trailing spaces prove that the token is trimmed before it is saved.
        b.editToken.setText(" demo-asha-7f3k2p9w ")
        b.btnPasteToken.performClick()
        assertEquals("demo-asha-7f3k2p9w", prefs.calendarToken)
        assertEquals("Welcome to CampusNest 👋", notificationTitle(424242))
        assertEquals("https://campusnest.example/mycampus.php",
            shadowOf(notification(424242).contentIntent).savedIntent.getStringExtra("open_url"))
        assertTrue(CampusWidget.isPlaced(app))
        assertEquals(View.GONE, b.signIn.visibility)
        assertEquals("https://campusnest.example/mycampus.php", b.url())
        // The user name arrives only after the background sync, so it is awaited last.
        settle { prefs.userName == "Asha Rao" }
    }

    @Test
    fun googleSignInExchangesTheIdTokenAtTheBackend() {
        TestBackend.start()
        val b = binding(launch())
        withGoogleAccount("asha.rao@campus.example") { b.btnGoogle.performClick() }
        assertEquals("demo-asha-7f3k2p9w", prefs.calendarToken)
        // The title differs from the pasted-token case because the exchange stored a name before
        // onSignedIn posted the welcome.
        assertEquals("Welcome, Asha 👋", notificationTitle(424242))
        assertEquals(View.GONE, b.signIn.visibility)
    }

    @Test
    fun googleSignInFailuresLeaveThePanelUp() {
        TestBackend.start()
        val b = binding(launch())
        withGoogleAccount("nobody@campus.example") { b.btnGoogle.performClick() }
        assertEquals("Sign-in refused: no campus account for nobody@campus.example", ShadowToast.getTextOfLatestToast())
        // The second click runs outside withGoogleAccount, with no account property set, and the
        // expected toast is the generic Sign-in failed one.
        b.btnGoogle.performClick()
        settle { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sign-in failed"))
        assertNull(prefs.calendarToken)
        assertEquals(View.VISIBLE, b.signIn.visibility)
    }

    @Test
    fun linksFromNotificationsAndWidgetsOpen() {
        prefs.calendarToken = "t"
        // Covers the three link sources in show's order: an open_url extra, the data URI of a VIEW
        // intent, then a blank extra that falls back to the default page.
        val c = launch(Intent(app, MainActivity::class.java).putExtra("open_url", "https://campusnest.example/mess.php"))
        val b = binding(c)
        assertEquals("https://campusnest.example/mess.php", b.url())
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://campusnest.example/mycampus-timetable.php")))
        assertEquals("https://campusnest.example/mycampus-timetable.php", b.url())
        c.newIntent(Intent().putExtra("open_url", " "))
        assertEquals("https://campusnest.example/mycampus.php", b.url())
    }

    @Test
    fun siteSessionIsKeptAcrossPages() {
        prefs.calendarToken = "t"
        prefs.rememberToken = "u7:stored"
        val b = binding(launch())
        val cookies = CookieManager.getInstance()
        assertTrue(cookies.getCookie("https://campusnest.example").contains("obvelin_rm=u7:stored"))

        val client = shadowOf(b.web).webViewClient
        client.onPageStarted(b.web, "https://campusnest.example/mycampus.php", null)
        assertEquals(View.VISIBLE, b.progress.visibility)
        // The test expects this longer value to be stored and the short one later on to be
        // ignored.
        val rotated = "u7:" + "a1=".repeat(15)
        cookies.setCookie("https://campusnest.example", "obvelin_rm=$rotated")
        // Finishing a login page must not capture the cookie, so the stored value stays as it was.
        client.onPageFinished(b.web, "https://campusnest.example/login.php")
        assertEquals("u7:stored", prefs.rememberToken)
        client.onPageFinished(b.web, "https://campusnest.example/mycampus.php")
        assertEquals(rotated, prefs.rememberToken)
        assertEquals(View.GONE, b.progress.visibility)

        cookies.setCookie("https://campusnest.example", "obvelin_rm=u7:short")
        client.onPageFinished(b.web, "https://campusnest.example/mycampus.php")
        assertEquals(rotated, prefs.rememberToken)
    }

    @Test
    fun signOutForgetsTheSessionAndWidgetsFollow() {
        prefs.calendarToken = "t"
        prefs.rememberToken = "u7:stored"
        prefs.widgetPayload = """{"timetable":{"today":[],"tomorrow":[]}}"""
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val campus = mgr.createWidget(CampusWidget::class.java, R.layout.widget_campus)
        val timetable = mgr.createWidget(TimetableWidget::class.java, R.layout.widget_timetable)
        val c = launch()
        // Item id 4 is MENU_SIGN_OUT.
        shadowOf(c.get()).clickMenuItem(4)

        assertNull(prefs.calendarToken)
        assertNull(prefs.rememberToken)
        assertNull(CookieManager.getInstance().getCookie("https://campusnest.example"))
        assertEquals(View.VISIBLE, binding(c).signIn.visibility)
        // Both widgets are expected to show their sign-in text, so refreshAll ran after the
        // payload was cleared.
        assertEquals("\ud83c\udf7d  Tap to sign in", mgr.getViewFor(campus).findViewById<TextView>(R.id.w_meal_title).text.toString())
        assertEquals("Tap to sign in", mgr.getViewFor(timetable).findViewById<TextView>(R.id.t_row1).text.toString())
    }

    @Test
    fun diagnosticsShowsTheReportAndSendsATestNotification() {
        val c = launch()
        // Item id 3 is MENU_DIAGNOSTICS; the dialog appears only after the report coroutine
        // finishes, hence the settle.
        shadowOf(c.get()).clickMenuItem(3)
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val report = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(report, report.contains("Token: MISSING"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The notification is checked after the main looper has run the work posted by the click.
        ShadowLooper.idleMainLooper()
        assertEquals("Test notification ✓", notificationTitle(987654))
    }
}
