package `in`.obvelin.app

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val mgr = shadowOf(AppWidgetManager.getInstance(app))
    private val zone = TimeZone.getDefault()

    // The timetable widget compares "HH:mm" with the clock: run where it is now about noon.
    @Before
    fun aroundNoon() {
        // Whole hours since the epoch, mod 24, is the current UTC hour.
        val hour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // The offset moves that hour to 12 and stays within -12..+11: at 03 UTC (12-3+36)%24-12 =
        // 9 gives GMT+9, at 20 UTC it gives GMT-8, so local time lands between 12:00 and 12:59.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format((12 - hour + 36) % 24 - 12)))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Each call places a new widget and returns the view inflated for it, so every call renders
     * the current Prefs afresh.
     */
    private fun campus(): View = mgr.getViewFor(mgr.createWidget(CampusWidget::class.java, R.layout.widget_campus))
    private fun timetable(): View = mgr.getViewFor(mgr.createWidget(TimetableWidget::class.java, R.layout.widget_timetable))
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun slot(start: String, course: String, faculty: String = "") =
        JSONObject().put("start", start).put("course", course).put("section", "A").put("faculty", faculty)

    private fun cacheTimetable(today: List<JSONObject>, tomorrow: List<JSONObject>) {
        prefs.widgetPayload = JSONObject().put("timetable",
            JSONObject().put("today", JSONArray(today)).put("tomorrow", JSONArray(tomorrow))).toString()
    }

    @Test
    fun campusWidgetRendersTheCachedPayload() {
        // The calendar token marks the user as signed in; without one the campus widget shows the
        // sign-in prompt even with a cached payload, as the next test checks.
        prefs.calendarToken = "t"
        prefs.perkCode = "CHK-4821"
        prefs.widgetPayload = """{"user":{"name":"Asha Rao"},"unread_notifications":3,
            "summary":{"next_meal_title":"Lunch","next_meal_time":"12:30","next_meal_body":"Dal, rice","next_meal_today":true,
              "today_meals":[{"title":"Lunch","time":"12:30"},{"title":"Dinner","time":"20:00"}],
              "laundry_title":"Hostel 4","laundry_body":"Counter","laundry_date":"2026-12-17","laundry_time":"09:00",
              "days_to_laundry":1,"laundry_shifted":true},
            "timetable":{"today_count":1,"today_line":"CS201","next":{"start":"14:00","course":"CS201","section":"A","today":false}}}"""
        val v = campus()
        // The expected texts follow from the payload: only the first name is shown, 24-hour times
        // become 12-hour (20:00 gives 8:00 PM), days_to_laundry 1 gives Tomorrow plus the weekday,
        // and next.today false gives the Tomorrow prefix.
        assertEquals("\ud83c\udfeb Asha", v.text(R.id.w_header))
        assertEquals("\ud83d\udd14 3", v.text(R.id.w_badge))
        assertEquals("\ud83c\udf7d  Lunch \u00b7 12:30 PM", v.text(R.id.w_meal_title))
        assertEquals("then Dinner 8:00 PM", v.text(R.id.w_meal_when))
        assertEquals("\ud83e\uddfa  Hostel 4 \u21bb", v.text(R.id.w_laundry_title))
        assertEquals("Tomorrow \u00b7 Thu 17 Dec \u00b7 9:00 AM", v.text(R.id.w_laundry_when))
        assertEquals("\ud83d\udcc5  1 class today", v.text(R.id.w_class_title))
        assertEquals("Tomorrow: 2:00 PM \u00b7 CS201 (A)", v.text(R.id.w_class_when))
        assertTrue(v.text(R.id.w_perk).contains("CHK-4821"))

        prefs.perkStatus = "redeemed"
        // v is the view from before the refresh, so this check relies on the shadow manager
        // applying the new rendering to that same view.
        CampusWidget.refreshAll(app)
        assertFalse(v.shown(R.id.w_perk))
        v.findViewById<View>(R.id.w_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun campusWidgetSignedOutPromptsToSignIn() {
        prefs.widgetPayload = """{"user":{"name":"Asha Rao"},"timetable":{"today_count":1}}"""
        prefs.perkCode = "CHK-4821"
        val v = campus()
        assertEquals("\ud83c\udf7d  Tap to sign in", v.text(R.id.w_meal_title))
        assertFalse(v.shown(R.id.w_class_box))
        assertFalse(v.shown(R.id.w_perk))
    }

    @Test
    fun timetableShowsTheSlotsLeftToday() {
        // Near noon, 00:00 is past and the five 23:xx slots are ahead; the event has no start and
        // is not counted but goes to the footer. Rows show 23:00 to 23:30, 23:40 becomes +1 more
        // and MA101 the one done.
        cacheTimetable(listOf(slot("00:00", "MA101"), JSONObject().put("course", "Sports Day").put("is_event", true),
            slot("23:00", "CS201", "Dr. Iyer"), slot("23:10", "CS202"), slot("23:20", "CS203"),
            slot("23:30", "CS204"), slot("23:40", "CS205")), listOf())
        val v = timetable()
        assertEquals("📅 5 left today", v.text(R.id.t_header))
        assertEquals("23:00  CS201 (A)", v.text(R.id.t_row1))
        assertEquals("Dr. Iyer", v.text(R.id.t_row1sub))
        assertEquals("23:30  CS204 (A)", v.text(R.id.t_row4))
        assertEquals("⚠ Sports Day · +1 more · 1 done", v.text(R.id.t_foot))
        v.findViewById<View>(R.id.t_root).performClick()
        assertEquals("https://campusnest.example/mycampus-timetable.php", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun timetableAfterTheLastClassShowsTomorrow() {
        cacheTimetable(listOf(slot("00:00", "MA101")), listOf(slot("09:00", "CS201")))
        val v = timetable()
        assertEquals("📅 Done for today", v.text(R.id.t_header))
        assertEquals("09:00  CS201 (A)", v.text(R.id.t_row1))
        // The faculty line is hidden because slot() defaults faculty to empty, and unused rows are
        // hidden too.
        assertFalse(v.shown(R.id.t_row1sub))
        assertFalse(v.shown(R.id.t_row2))
        assertEquals("Tomorrow ↓", v.text(R.id.t_foot))

        cacheTimetable(listOf(), listOf())
        TimetableWidget.refreshAll(app)
        assertEquals("📅 No classes today", v.text(R.id.t_header))
        assertEquals("Nothing scheduled", v.text(R.id.t_row1))
    }

    @Test
    fun timetableWithoutASnapshotPrompts() {
        // No payload and no token gives the sign-in prompt; a token with no payload gives the
        // setup message on a newly placed widget.
        assertEquals("Tap to sign in", timetable().text(R.id.t_row1))
        prefs.calendarToken = "t"
        assertEquals("No timetable set up yet", timetable().text(R.id.t_row1))
    }

    @Test
    fun pinRequestOnlyWhenSupportedAndNotPlaced() {
        assertFalse(WidgetPrompt.request(app))
        mgr.setRequestPinAppWidgetSupported(true)
        // The shadow reports no pin support until set; then the first request places the campus
        // widget and a repeat is refused, while the timetable widget is checked on its own.
        assertTrue(WidgetPrompt.request(app))
        assertFalse(WidgetPrompt.request(app))
        assertTrue(WidgetPrompt.requestTimetable(app))
        assertFalse(WidgetPrompt.requestTimetable(app))
    }

    @Test
    fun pinnedWidgetIsRenderedWithFreshData() {
        TestBackend.start()
        prefs.calendarToken = "demo-asha-7f3k2p9w"
        mgr.setRequestPinAppWidgetSupported(true)
        WidgetPrompt.request(app)
        settle { prefs.widgetPayload != null }
        val id = AppWidgetManager.getInstance(app).getAppWidgetIds(android.content.ComponentName(app, CampusWidget::class.java))[0]
        settle { mgr.getViewFor(id)?.text(R.id.w_header) == "\ud83c\udfeb Asha" }
    }
}
