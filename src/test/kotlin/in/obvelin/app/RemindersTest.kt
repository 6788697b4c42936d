/*
 * Exercises NotificationScheduler.scheduleFromPayload with payloads built in the test. It checks
 * which alarms the AlarmManager shadow holds and that a fired alarm posts the expected
 * notification. item builds one upcoming entry whose notify_when is now plus the given minutes,
 * formatted as ISO 8601 with an offset. schedule wraps the entries in an upcoming array.
 */
package `in`.obvelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Fixed once per test instance, so every item's time is measured from the same moment.
     */
    private val now = System.currentTimeMillis()

    private fun item(slot: Int, inMinutes: Long, image: String = "") = JSONObject().put("slot_id", slot)
        .put("date", "2026-12-16").put("title", "Lunch at 12:30").put("body", "Dal, rice")
        .put("notify_when", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(now + inMinutes * 60_000)))
        .put("link_url", "https://campusnest.example/mess.php").put("image_url", image)
        .put("schedule_label", "North Mess · Lunch")

    private fun schedule(vararg items: JSONObject) =
        NotificationScheduler.scheduleFromPayload(app, JSONObject().put("upcoming", JSONArray(items)))

    @Test
    fun armsRemindersDueWithinADayOnce() {
        // Offsets of 60 and 120 minutes fall within a day, while 1800 minutes (30 hours) and minus
        // 60 don't, so two alarms are expected.
        schedule(item(1, 60), item(2, 120), item(3, 30 * 60), item(4, -60))
        assertEquals(2, alarms.scheduledAlarms.size)
        // The same payload again must not add duplicate alarms.
        schedule(item(1, 60), item(2, 120), item(3, 30 * 60), item(4, -60))
        assertEquals(2, alarms.scheduledAlarms.size)
        // A payload without slot 2 drops that slot's alarm.
        schedule(item(1, 60))
        assertEquals(1, alarms.scheduledAlarms.size)
        // The part of a stored key before '=' is compared; it holds the slot id and the date.
        assertEquals(setOf("1:2026-12-16"), Prefs(app).getScheduledKeys().map { it.substringBefore('=') }.toSet())
        schedule(item(1, 30 * 60))   // moved past the next day: its old alarm goes
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun firedReminderPostsItsNotification() {
        TestBackend.start()
        schedule(item(1, 60, "${TestBackend.url}/img/lunch.png"))
        // Fires the single armed alarm's PendingIntent directly instead of advancing the clock.
        alarms.scheduledAlarms.single().operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        settle { nm.allNotifications.isNotEmpty() }
        val n = nm.allNotifications.single()
        assertEquals("Lunch at 12:30", n.extras.getCharSequence("android.title").toString())
        assertEquals("Dal, rice", n.extras.getCharSequence("android.text").toString())
        assertEquals("North Mess · Lunch", n.extras.getCharSequence("android.subText").toString())
        assertEquals("campus_brief_v2", n.channelId)
        // The test expects a large icon once image_url points at the test backend.
        assertNotNull(n.getLargeIcon())
        assertEquals("https://campusnest.example/mess.php", shadowOf(n.contentIntent).savedIntent.getStringExtra("open_url"))
    }
}
