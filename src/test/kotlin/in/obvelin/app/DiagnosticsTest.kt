/*
 * Checks the text of the diagnostics report, both signed out and against the test backend. report
 * blocks on the suspending Diagnostics.report, and assertHas prints the whole report when an
 * expected line is missing.
 */
package `in`.obvelin.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    private fun report() = runBlocking { Diagnostics.report(app) }

    private fun assertHas(report: String, vararg lines: String) = lines.forEach { assertTrue(report, report.contains(it)) }

    @Test
    fun signedOutReportsThePlainStoreAndSkipsTheLiveCheck() {
        // Robolectric can't open the encrypted store here, so the plain store and its keystore
        // error are expected.
        assertHas(report(), "Storage: PLAIN (encrypted store unavailable)",
            "store error: java.security.KeyStoreException", "Token: MISSING", "Last sync: never", "Skipped: no token yet.")
    }

    @Test
    fun liveCheckSummarisesTheServerAndPrimesTheCache() {
        TestBackend.start()
        prefs.calendarToken = "demo-asha-7f3k2p9w"
        // The expected token line shows the first six and last four characters and the length, 18.
        assertHas(report(), "Token: saved (demo-a…2p9w, 18 chars)", "Fetch OK — user: Asha Rao", "Subscriptions: 3")
        assertTrue(prefs.widgetPayload!!.contains("Asha Rao"))
        assertTrue(prefs.getScheduledKeys().isNotEmpty())

        prefs.calendarToken = "revoked-token"
        assertHas(report(), "Server said: unknown token: sign in again")
    }
}
