/*
 * Runs the real sync path against the test backend and checks what lands in Prefs, AlarmManager
 * and the campus widget. sync blocks until the Job from refreshNow completes, so every Prefs write
 * is visible to the assertions. Its !! relies on a token being stored first.
 */
package `in`.obvelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    private fun sync() = runBlocking { CampusApp.refreshNow(app)!!.join() }

    @Test
    fun syncCachesThePayloadArmsRemindersAndRendersWidgets() {
        TestBackend.start()
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val widget = mgr.createWidget(CampusWidget::class.java, R.layout.widget_campus)
        prefs.calendarToken = "demo-asha-7f3k2p9w"
        sync()

        assertEquals("Asha Rao", JSONObject(prefs.widgetPayload!!).getJSONObject("user").getString("name"))
        assertEquals("Asha Rao", prefs.userName)
        assertEquals("CHK-4821", prefs.perkCode)
        assertNull(prefs.lastSyncError)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size
        assertTrue(alarms > 0)
        // lastArmedCount must equal the alarms actually held, since sync counts only stored keys
        // whose time is still ahead.
        assertEquals(alarms, prefs.lastArmedCount)
        settle { mgr.getViewFor(widget).findViewById<TextView>(R.id.w_header).text.toString() == "\ud83c\udfeb Asha" }

        // Unchanged on the server: 304 keeps the cache and records the sync.
        prefs.widgetPayload = """{"cached":true}"""
        prefs.lastSyncAt = 0
        sync()
        assertEquals("""{"cached":true}""", prefs.widgetPayload)
        assertTrue(prefs.lastSyncAt > 0)
    }

    @Test
    fun failedSyncKeepsTheCacheAndRecordsTheError() {
        TestBackend.start()
        prefs.widgetPayload = """{"cached":true}"""
        prefs.calendarToken = "revoked-token"
        sync()
        assertEquals("unknown token: sign in again", prefs.lastSyncError)

        // The test expects a loopback address on port 9 to refuse the connection, as the assertion
        // below checks; the backend property is read on every request.
        System.setProperty("obvelin.backend", "http://127.0.0.1:9")
        sync()
        assertTrue(prefs.lastSyncError!!, prefs.lastSyncError!!.contains("ConnectException"))
        assertEquals("""{"cached":true}""", prefs.widgetPayload)
        // No sync succeeded in this test, so lastSyncAt still holds the default 0.
        assertEquals(0L, prefs.lastSyncAt)

        prefs.calendarToken = null
        // With no token, refreshNow launches nothing and returns null.
        assertNull(CampusApp.refreshNow(app))
    }

    @Test
    fun appStartCreatesTheNotificationChannels() {
        // The channels are expected from CampusApp.onCreate, which runs when Robolectric starts
        // the application.
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals("Campus reminders", nm.getNotificationChannel("campus_brief_v2").name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("campus_brief_v2").importance)
        assertEquals("Timetable", nm.getNotificationChannel("timetable").name)
    }
}
