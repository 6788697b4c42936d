/*
 * Renders this app's home screen widget from a JSON payload cached in Prefs, without fetching
 * anything itself. onUpdate and refreshAll both parse the cached string and pass the result to
 * renderStatic for each placed widget id. renderStatic uses build to produce the RemoteViews, or a
 * generic tap-to-open layout if build throws. build shows a sign-in prompt when Prefs has no
 * calendar token; otherwise it fills the meal, laundry, timetable and perk tiles from the
 * payload's "summary", "next" and "timetable" objects and from Prefs. Every layout gets the same
 * tap action, which opens MainActivity.
 */
package `in`.obvelin.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Home screen widget that renders the cached widget payload from [Prefs].
 *
 * It shows the next meal, laundry day, today's classes, an unread badge and
 * the user's perk code while it has not been redeemed.
 */
class CampusWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Ask for fresh data; render from whatever's cached now.
        CampusApp.refreshNow(ctx)
        // A missing or malformed cached string both yield a null payload, which build still
        // handles, so rendering proceeds either way.
        val payload = Prefs(ctx).widgetPayload?.let { runCatching { JSONObject(it) }.getOrNull() }
        for (id in ids) render(ctx, mgr, id, payload)
    }

    /**
     * Also runs refreshNow when the first instance of the widget is placed, so data is requested
     * before any periodic onUpdate.
     */
    override fun onEnabled(ctx: Context) {
        super.onEnabled(ctx)
        CampusApp.refreshNow(ctx)
    }

    /**
     * Delegates to the companion renderer so that system updates and refreshAll share one
     * rendering path.
     */
    private fun render(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, payload: JSONObject?) {
        renderStatic(ctx, mgr, appWidgetId, payload)
    }

    companion object {
        /** Does the user actually have the widget on their home screen? */
        fun isPlaced(ctx: Context): Boolean = runCatching {
            // Any exception from the widget manager makes this return false rather than propagate.
            val mgr = AppWidgetManager.getInstance(ctx)
            mgr.getAppWidgetIds(ComponentName(ctx, CampusWidget::class.java)).isNotEmpty()
        }.getOrDefault(false)

        /** Re-render all placed widgets from the current cache. */
        fun refreshAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, CampusWidget::class.java))
            val payload = Prefs(ctx).widgetPayload?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Applies the same parsed payload to every instance, so all placed widgets show
            // identical content.
            for (id in ids) renderStatic(ctx, mgr, id, payload)
        }

        private fun renderStatic(ctx: Context, mgr: AppWidgetManager, appWidgetId: Int, payload: JSONObject?) {
            // Any exception while building, such as a layout or JSON error, is swallowed here and
            // replaced by a neutral layout, so the widget is never left without views.
            val views = runCatching { build(ctx, payload) }.getOrElse {
                RemoteViews(ctx.packageName, R.layout.widget_campus).apply {
                    setTextViewText(R.id.w_header, "\ud83c\udfeb OlxBG")
                    setTextViewText(R.id.w_meal_title, "\ud83c\udf7d  Tap to open")
                    setTextViewText(R.id.w_meal_body, "Your menu and laundry days will show here.")
                    setTextViewText(R.id.w_meal_when, "")
                    setTextViewText(R.id.w_laundry_title, "")
                    setTextViewText(R.id.w_laundry_body, "")
                    setTextViewText(R.id.w_laundry_when, "")
                    setViewVisibility(R.id.w_perk, android.view.View.GONE)
                    setViewVisibility(R.id.w_class_box, android.view.View.GONE)
                    attachTap(ctx, this)
                }
            }
            mgr.updateAppWidget(appWidgetId, views)
        }

        private fun build(ctx: Context, payload: JSONObject?): RemoteViews {
            val views = RemoteViews(ctx.packageName, R.layout.widget_campus)
            val prefs = Prefs(ctx)
            // Signed-in state is decided only by whether a calendar token is stored, not by
            // anything in the payload.
            val notLoggedIn = prefs.calendarToken.isNullOrBlank()

            // optString returns an empty string for a missing name, and takeIf turns that into
            // null so the stored Prefs name is used instead.
            val firstName = payload?.optJSONObject("user")?.optString("name")?.takeIf { it.isNotBlank() }
                ?: prefs.userName?.takeIf { it.isNotBlank() }
            val unread = payload?.optInt("unread_notifications", 0) ?: 0
            views.setTextViewText(R.id.w_header,
                if (firstName != null) "\ud83c\udfeb ${firstName.substringBefore(' ')}" else "\ud83c\udfeb OlxBG")
            views.setTextViewText(R.id.w_badge, if (unread > 0) "\ud83d\udd14 $unread" else "")

            if (notLoggedIn) {
                views.setTextViewText(R.id.w_meal_title, "\ud83c\udf7d  Tap to sign in")
                views.setTextViewText(R.id.w_meal_body, "Sign in once and your mess menu + laundry days appear here.")
                views.setTextViewText(R.id.w_meal_when, "")
                views.setTextViewText(R.id.w_laundry_title, "\ud83e\uddfa  \u2014")
                views.setTextViewText(R.id.w_laundry_body, "")
                views.setTextViewText(R.id.w_laundry_when, "")
                views.setViewVisibility(R.id.w_perk, android.view.View.GONE)
                views.setViewVisibility(R.id.w_class_box, android.view.View.GONE)
                // The signed-out layout still needs the tap action so tapping leads into the app
                // to sign in.
                attachTap(ctx, views)
                return views
            }

            // ---- SIGNED-IN layout ----
            val summary = payload?.optJSONObject("summary")
            val next = payload?.optJSONObject("next")

            // MEAL TILE — next meal from the summary; prompts to subscribe if there is none.
            val mealTitle = summary?.optString("next_meal_title")?.ifBlank { null }
            val mealTime  = summary?.optString("next_meal_time")?.ifBlank { null }
            // Falls back to next.meal.body only when the summary body is blank; that fallback can
            // itself be an empty string.
            val mealBody  = summary?.optString("next_meal_body")?.takeIf { it.isNotBlank() }
                ?: next?.optJSONObject("meal")?.optString("body")
            if (mealTitle != null) {
                val whenToday = (summary?.optBoolean("next_meal_today") == true)
                // A date label is added only when the meal is not today, e.g. a time of "13:15"
                // today gives just "1:15 PM", while another day gives the formatted date, then the
                // time.
                val whenLabel = if (whenToday) null else next?.optJSONObject("meal")?.optString("date")?.let { prettyDate(it) }
                val whenLine = listOfNotNull(whenLabel, mealTime?.let { pretty12h(it) }).joinToString(" \u00b7 ")
                views.setTextViewText(R.id.w_meal_title, "\ud83c\udf7d  $mealTitle" +
                        (if (whenLine.isNotEmpty()) " \u00b7 $whenLine" else ""))
                // Body text is cut to 110 characters to fit the tile.
                views.setTextViewText(R.id.w_meal_body, mealBody?.take(110) ?: "")
                // "Later today" line from today_meals (meals after this one).
                views.setTextViewText(R.id.w_meal_when, restOfToday(summary, mealTime))
            } else {
                views.setTextViewText(R.id.w_meal_title, "\ud83c\udf7d  No mess subscribed")
                views.setTextViewText(R.id.w_meal_body, "Open the app \u2192 My Campus \u2192 Subscribe")
                views.setTextViewText(R.id.w_meal_when, "")
            }

            // LAUNDRY TILE
            val lTitle = summary?.optString("laundry_title")?.ifBlank { null }
            if (lTitle != null) {
                // JSONObject.isNull is true for both an absent key and a JSON null, so either case
                // becomes -1 and leaves the day label empty.
                val days = if (summary?.isNull("days_to_laundry") == false) summary.optInt("days_to_laundry", -1) else -1
                val whenLabel = when {
                    days == 0 -> "Today"
                    days == 1 -> "Tomorrow"
                    // For example, a value of 3 gives "in 3 days"; negative values fall through to
                    // an empty label.
                    days > 1  -> "in $days days"
                    else      -> ""
                }
                val shifted = if (summary?.optBoolean("laundry_shifted") == true) " \u21bb" else ""
                views.setTextViewText(R.id.w_laundry_title, "\ud83e\uddfa  $lTitle$shifted")
                views.setTextViewText(R.id.w_laundry_body,
                    summary?.optString("laundry_body")?.ifBlank { null }?.take(110) ?: "")
                val ldate = summary?.optString("laundry_date")?.ifBlank { null }
                val ltime = summary?.optString("laundry_time")?.ifBlank { null }
                // Blank parts are dropped before joining, so an empty day label or a missing date
                // or time leaves no stray separators.
                val whenLine = listOfNotNull(
                    whenLabel.ifBlank { null },
                    ldate?.let { prettyDate(it) },
                    ltime?.let { pretty12h(it) },
                ).joinToString(" \u00b7 ")
                views.setTextViewText(R.id.w_laundry_when, whenLine)
            } else {
                views.setTextViewText(R.id.w_laundry_title, "\ud83e\uddfa  No laundry subscribed")
                views.setTextViewText(R.id.w_laundry_body, "Pick your hostel in My Campus")
                views.setTextViewText(R.id.w_laundry_when, "")
            }

            // TIMETABLE TILE
            val tt = payload?.optJSONObject("timetable")
            // optJSONObject already returns null for a JSON null, so the class box is shown only
            // when "timetable" is an object.
            if (tt != null && payload.isNull("timetable") == false) {
                val count = tt.optInt("today_count", 0)
                val nxt = tt.optJSONObject("next")
                if (count > 0) {
                    // A count of 1 gives "class" and any larger count gives "classes".
                    views.setTextViewText(R.id.w_class_title, "\ud83d\udcc5  $count class${if (count == 1) "" else "es"} today")
                    views.setTextViewText(R.id.w_class_body, tt.optString("today_line").take(120))
                } else {
                    views.setTextViewText(R.id.w_class_title, "\ud83d\udcc5  No classes today")
                    views.setTextViewText(R.id.w_class_body, "")
                }
                views.setTextViewText(R.id.w_class_when,
                    nxt?.let {
                        // The text "null" is treated as no section, so no empty parentheses are
                        // added after the course.
                        val sec = it.optString("section").ifBlank { null }?.takeIf { s -> s != "null" }
                        val c = it.optString("course")
                        // A missing "today" flag defaults to true, labelling the entry "Next".
                        val tag = if (it.optBoolean("today", true)) "Next" else "Tomorrow"
                        "$tag: ${pretty12h(it.optString("start"))} \u00b7 $c${sec?.let { s -> " ($s)" } ?: ""}"
                    } ?: "")
                views.setViewVisibility(R.id.w_class_box, android.view.View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.w_class_box, android.view.View.GONE)
            }

            // PERK TILE
            val code = prefs.perkCode
            // The perk line stays visible for any stored code whose status is anything other than
            // "redeemed", including no status at all.
            if (!code.isNullOrBlank() && prefs.perkStatus != "redeemed") {
                views.setTextViewText(R.id.w_perk, "\ud83c\udf81 Free check code: $code  \u00b7  redeem at campusperks.example/perk")
                views.setViewVisibility(R.id.w_perk, android.view.View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.w_perk, android.view.View.GONE)
            }

            // Attached last so the signed-in layout has the same tap target as the other two
            // layouts.
            attachTap(ctx, views)
            return views
        }

        /** "then Lunch 1:15 PM · Dinner 8:30 PM" for up to three meals after [afterTime]. */
        private fun restOfToday(summary: JSONObject?, afterTime: String?): String {
            val arr = summary?.optJSONArray("today_meals") ?: return ""
            val later = mutableListOf<String>()
            for (i in 0 until arr.length()) {
                val m = arr.optJSONObject(i) ?: continue
                val t = m.optString("time")
                // Times are compared as strings, so the ordering matches clock order only for
                // zero-padded "HH:mm" values; a null afterTime lists every meal.
                if (afterTime == null || t > afterTime) {
                    later += "${m.optString("title")} ${pretty12h(t)}"
                }
            }
            if (later.isEmpty()) return ""
            // At most three later meals are kept, in array order.
            return "then " + later.take(3).joinToString(" \u00b7 ")
        }

        /** "07:00" to "7:00 AM"; returns the input unchanged if it can't be parsed. */
        private fun pretty12h(hhmm: String): String = runCatching {
            // A string that does not parse makes parse throw, so runCatching returns the input
            // unchanged; "13:15" becomes "1:15 PM".
            val d = SimpleDateFormat("HH:mm", Locale.US).parse(hhmm)
            SimpleDateFormat("h:mm a", Locale.US).format(d ?: java.util.Date())
        }.getOrDefault(hhmm)

        private fun prettyDate(ymd: String): String = runCatching {
            // Formats as abbreviated weekday, day number and abbreviated month; unparseable input
            // is returned as given.
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd)
            SimpleDateFormat("EEE d MMM", Locale.US).format(d ?: java.util.Date())
        }.getOrDefault(ymd)

        private fun attachTap(ctx: Context, views: RemoteViews) {
            val intent = Intent(ctx, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
            // and FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            val pi = PendingIntent.getActivity(
                ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The click target is the root view, so a tap anywhere on the widget opens the app.
            views.setOnClickPendingIntent(R.id.w_root, pi)
        }

        private val ATOM: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("Asia/Kolkata") }
    }
}
