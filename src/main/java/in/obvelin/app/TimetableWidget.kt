/*
 * Shows a home-screen timetable by rendering a cached JSON snapshot from Prefs.widgetPayload into
 * RemoteViews, with no network work of its own. onUpdate and refreshAll parse that payload once
 * and hand it to renderStatic for each placed widget id. renderStatic wraps build, so an exception
 * there becomes a plain tap-to-open view. build reads the "today" and "tomorrow" arrays under
 * "timetable" and chooses a header, up to four slot rows and a footer from which slots have not
 * started yet. Entries flagged is_event never fill slot rows and only feed the footer's warning
 * note.
 */
package `in`.obvelin.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home-screen timetable widget. Renders the cached snapshot
 * (Prefs.widgetPayload) locally; tap opens the timetable.
 *
 * States: not set-up-yet / nothing-left-today / done-for-today-tomorrow-next /
 * 1-4 upcoming timeslots (exact times) + faculty under the next one.
 */
class TimetableWidget : AppWidgetProvider() {

    companion object {
        /**
         * Any exception from the widget manager counts as not placed, so callers get a plain
         * false.
         */
        fun isPlaced(ctx: Context): Boolean = runCatching {
            AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(ComponentName(ctx, TimetableWidget::class.java))
                .isNotEmpty()
        }.getOrDefault(false)

        /** Re-render every placed instance. */
        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, TimetableWidget::class.java))
            // With no placed instances, the prefs read and JSON parse are skipped.
            if (ids.isEmpty()) return
            // Re-render locally from the cached payload.
            val payload = Prefs(ctx).widgetPayload
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            // A payload that is missing or not valid JSON becomes null, which build treats the
            // same as having no snapshot.
            ids.forEach { renderStatic(ctx, mgr, it, payload) }
        }

        private fun renderStatic(ctx: Context, mgr: AppWidgetManager, id: Int, payload: JSONObject?) {
            // A crashed render must never blank the widget — fall back to a
            // safe tap-to-open state.
            val v = runCatching { build(ctx, payload) }.getOrElse {
                // The fallback sets only the header and first row, leaving the date, row1sub and
                // footer as the layout defines them.
                RemoteViews(ctx.packageName, R.layout.widget_timetable).apply {
                    setTextViewText(R.id.t_header, "📅 Timetable")
                    setTextViewText(R.id.t_row1, "Tap to open")
                    hideFrom(this, 2)
                    attachTap(ctx, this)
                }
            }
            mgr.updateAppWidget(id, v)
        }

        private fun build(ctx: Context, payload: JSONObject?): RemoteViews {
            val v = RemoteViews(ctx.packageName, R.layout.widget_timetable)
            // Always show which day this is.
            v.setTextViewText(R.id.t_date, todayLabel())

            // No "timetable" object means no snapshot, so a prompt is shown instead of slots.
            val tt = payload?.optJSONObject("timetable")
            if (tt == null) {
                // No cached snapshot: prompt to set up the timetable when
                // signed in, otherwise prompt to sign in.
                val hasAnyAuth = Prefs(ctx).calendarToken != null ||
                    Prefs(ctx).rememberToken != null
                v.setTextViewText(R.id.t_header, "📅 Timetable")
                // Either stored token counts as signed in, so the user is told to set up courses
                // rather than to sign in.
                v.setTextViewText(R.id.t_row1, if (hasAnyAuth) "No timetable set up yet" else "Tap to sign in")
                v.setTextViewText(R.id.t_row1sub, if (hasAnyAuth) "Tap → My Campus → set up your courses" else "")
                hideFrom(v, 2); v.setViewVisibility(R.id.t_foot, View.GONE)
                attachTap(ctx, v); return v
            }
            // A missing array acts as an empty day.
            val today = tt.optJSONArray("today") ?: JSONArray()
            val tomorrow = tt.optJSONArray("tomorrow") ?: JSONArray()
            // Comparing "HH:mm" strings lexicographically matches chronological
            // order as long as both are zero-padded.
            val nowHm = SimpleDateFormat("HH:mm", Locale.US).format(Date())
            // A start equal to now still counts, so at "09:30" a "09:30" slot is upcoming and a
            // "09:15" one is not; a missing start gives "", which sorts before any time and is
            // never upcoming.
            val upcoming = filter(today) { it.optString("start") >= nowHm }
            val todayAll = filter(today) { true }

            // With 5 timed slots today and 2 not yet started, the header is "2 left today" and sub
            // is "3 done"; once every slot has started, tomorrow's list shows under "Done for
            // today".
            val (slots, header, sub) = when {
                upcoming.isNotEmpty() -> Triple(upcoming, "📅 ${upcoming.size} left today",
                    doneCount(todayAll, upcoming))
                todayAll.isNotEmpty() -> Triple(filter(tomorrow) { true },
                    "📅 Done for today", "Tomorrow ↓")
                else                  -> Triple(filter(tomorrow) { true },
                    "📅 No classes today", "Tomorrow ↓")
            }
            v.setTextViewText(R.id.t_header, header)

            // Reached only in the tomorrow cases, when tomorrow has no timed slots; today's
            // all-day event, if any, still appears as the subline.
            if (slots.isEmpty()) {
                v.setTextViewText(R.id.t_row1, "Nothing scheduled")
                v.setTextViewText(R.id.t_row1sub, allDayNote(today) ?: "")
                hideFrom(v, 2); v.setTextViewText(R.id.t_foot, ""); v.setViewVisibility(R.id.t_foot, View.GONE)
                attachTap(ctx, v); return v
            }

            // Next slot prominently, the rest as compact rows.
            val first = slots[0]
            v.setTextViewText(R.id.t_row1, line(first))
            v.setViewVisibility(R.id.t_row1, View.VISIBLE)
            // org.json can return the text "null" for a JSON null, so that text is treated like a
            // blank value.
            val fac = first.optString("faculty").takeIf { it.isNotBlank() && it != "null" }
            v.setTextViewText(R.id.t_row1sub, fac ?: "")
            v.setViewVisibility(R.id.t_row1sub, if (fac != null) View.VISIBLE else View.GONE)

            // These three rows show slots 2 to 4; unused rows are hidden so stale text from an
            // earlier render never stays visible.
            val rows = intArrayOf(R.id.t_row2, R.id.t_row3, R.id.t_row4)
            for (i in rows.indices) {
                val s = slots.getOrNull(i + 1)
                if (s == null) v.setViewVisibility(rows[i], View.GONE)
                else { v.setTextViewText(rows[i], line(s)); v.setViewVisibility(rows[i], View.VISIBLE) }
            }
            // Four slots fit on screen, so 7 slots leave "+3 more".
            val more = if (slots.size > 4) "+${slots.size - 4} more" else null
            // Blank parts are dropped before joining, giving for example "⚠ Fest · +3 more · 2
            // done", or an empty footer that is then hidden.
            val footText = listOfNotNull(allDayNote(today), more, sub.ifBlank { null }).joinToString(" · ")
            v.setTextViewText(R.id.t_foot, footText)
            v.setViewVisibility(R.id.t_foot, if (footText.isNotBlank()) View.VISIBLE else View.GONE)
            attachTap(ctx, v)
            return v
        }

        /**
         * Builds a row like "09:00  CS101 (A)"; the section in brackets is left off when it is
         * blank or the text "null".
         */
        private fun line(o: JSONObject): String {
            val section = o.optString("section").takeIf { it.isNotBlank() && it != "null" }
            return o.optString("start") + "  " + o.optString("course") +
                (section?.let { " ($it)" } ?: "")
        }
        /**
         * Only the first all-day entry is reported, even when several exist.
         */
        private fun allDayNote(arr: JSONArray): String? {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optBoolean("is_event")) return "⚠ " + o.optString("course")
            }
            return null
        }
        private fun doneCount(all: List<JSONObject>, left: List<JSONObject>): String {
            val done = all.size - left.size
            return if (done > 0) "$done done" else ""
        }
        private fun filter(a: JSONArray, keep: (JSONObject) -> Boolean): List<JSONObject> {
            val out = ArrayList<JSONObject>()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                if (o.optBoolean("is_event")) continue   // all-day events → the note line
                if (keep(o)) out.add(o)
            }
            return out
        }
        /**
         * Hides every row numbered from `from` up to 4, so hideFrom(v, 2) keeps only row 1.
         */
        private fun hideFrom(v: RemoteViews, from: Int) {
            val rows = intArrayOf(R.id.t_row1, R.id.t_row2, R.id.t_row3, R.id.t_row4)
            for (i in rows.indices) if (i + 1 >= from) v.setViewVisibility(rows[i], View.GONE)
        }
        private fun todayLabel(): String =
            SimpleDateFormat("EEE d MMM", Locale.US).format(Calendar.getInstance().time)
        private fun attachTap(ctx: Context, v: RemoteViews) {
            val open = Intent(ctx, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                data = Uri.parse("https://campusnest.example/mycampus-timetable.php")
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // A fixed request code with FLAG_UPDATE_CURRENT gives every instance the same
            // PendingIntent, refreshed with the latest intent.
            val pi = PendingIntent.getActivity(ctx, 2, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            v.setOnClickPendingIntent(R.id.t_root, pi)
        }
    }

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Pull fresh data, render from the cache now.
        CampusApp.refreshNow(ctx)
        // The payload is read after refreshNow returns and is rendered exactly as cached at that
        // moment.
        val payload = Prefs(ctx).widgetPayload?.let { runCatching { JSONObject(it) }.getOrNull() }
        ids.forEach { renderStatic(ctx, mgr, it, payload) }
    }

    override fun onEnabled(ctx: Context) { super.onEnabled(ctx); CampusApp.refreshNow(ctx) }
}
