/*
 * Builds a plain-text health report on the IO dispatcher, covering storage mode, the saved token,
 * notification and exact-alarm permissions, and the last sync state, then runs a live fetch
 * through Api.widget. A successful live fetch is summarised into the report and also written back
 * into Prefs as the cached payload and sync time, then handed to NotificationScheduler and
 * CampusWidget, so running the report can change app state. testNotification posts a single
 * notification directly, with no fetch or scheduling involved.
 */
package `in`.obvelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** "Is the app actually working?" — token, last sync, alarms, notifications, live check. */
object Diagnostics {

    /**
     * Locale.US keeps month names and the AM/PM marker in English whatever the device locale is.
     */
    private val TS = SimpleDateFormat("d MMM, h:mm a", Locale.US)

    /**
     * Returns the whole report as one newline-separated string; IO is used because it reads prefs
     * and may make a network call.
     */
    suspend fun report(ctx: Context): String = withContext(Dispatchers.IO) {
        val prefs = Prefs(ctx)
        val sb = StringBuilder()

        // Storage health
        sb.append("Storage: ").append(
            if (Prefs.usingFallback) "PLAIN (encrypted store unavailable)"
            else "encrypted OK"
        ).append("\n")
        // Capped at 120 characters so a long exception text cannot swamp the report.
        Prefs.lastStoreError?.let { sb.append("  store error: ").append(it.take(120)).append("\n") }

        // Token
        val token = prefs.calendarToken
        // Only the first 6 and last 4 characters are shown, plus the length, so a 40-char token
        // reveals 10 of its characters.
        sb.append("Token: ").append(
            if (token.isNullOrBlank()) "MISSING — sign in or paste it"
            else "saved (${token.take(6)}…${token.takeLast(4)}, ${token.length} chars)"
        ).append("\n")
        prefs.userName?.let { sb.append("User: ").append(it).append("\n") }

        // Notifications permission
        val nOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
        sb.append("Notifications allowed: ").append(if (nOn) "yes" else "NO — enable in Settings").append("\n")

        // Exact-alarm permission (Android 12+) — without it reminders can be late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            sb.append("Exact alarms: ").append(
                if (am.canScheduleExactAlarms()) "allowed" else "NOT allowed (reminders may be late)"
            ).append("\n")
        }

        // Sync status
        sb.append("Last sync: ").append(
            if (prefs.lastSyncAt == 0L) "never" else TS.format(Date(prefs.lastSyncAt))
        ).append("\n")
        prefs.lastSyncError?.let { sb.append("  last error: ").append(it.take(160)).append("\n") }
        // Printed as stored, so it reflects the last arming run rather than a fresh count.
        sb.append("Alarms armed: ").append(prefs.lastArmedCount).append("\n")

        // Live probe
        sb.append("\n— Live check —\n")
        // Without a token the live probe is skipped entirely and nothing in Prefs is touched.
        if (token.isNullOrBlank()) {
            sb.append("Skipped: no token yet.\n")
        } else {
            // runCatching turns any thrown error into a failure line, so the report still
            // completes when the fetch throws.
            val res = runCatching { Api.widget(token, null) }
            res.exceptionOrNull()?.let { sb.append("FETCH FAILED: ").append(it.toString().take(200)).append("\n") }
            res.onSuccess { (json, _) ->
                if (json == null) {
                    // A null body is reported as not-modified, and the cached payload and sync
                    // time stay as they were.
                    sb.append("Server returned 304 (no change).\n")
                } else {
                    summarise(json, sb)
                    // Also prime the cache and notifications.
                    prefs.widgetPayload = json.toString()
                    prefs.lastSyncAt = System.currentTimeMillis()
                    prefs.lastSyncError = null
                    // Reminders are rebuilt from this fresh payload, and widgets are refreshed
                    // after the cache write.
                    NotificationScheduler.scheduleFromPayload(ctx, json)
                    CampusWidget.refreshAll(ctx)
                }
            }
        }
        sb.toString()
    }

    private fun summarise(json: JSONObject, sb: StringBuilder) {
        val ok = json.optBoolean("ok")
        // When ok is false or missing, only the server's err text (or "not ok") is printed and no
        // other fields are read.
        if (!ok) {
            sb.append("Server said: ").append(json.optString("err", "not ok")).append("\n"); return
        }
        // A missing user object or name yields "?".
        val user = json.optJSONObject("user")?.optString("name") ?: "?"
        val summary = json.optJSONObject("summary")
        val upcoming = json.optJSONArray("upcoming")
        sb.append("Fetch OK — user: ").append(user).append("\n")
        sb.append("Subscriptions: ").append(summary?.optInt("subscribed", 0) ?: 0).append("\n")
        sb.append("Upcoming events: ").append(upcoming?.length() ?: 0).append("\n")
        summary?.optString("next_meal_title")?.takeIf { it.isNotBlank() }?.let {
            sb.append("Next meal: ").append(it).append(" ")
                .append(summary.optString("next_meal_time")).append("\n")
        }
        // The isNull check separates a null or absent value from a real 0, since optInt would
        // return 0 for both.
        if (summary != null && !summary.isNull("days_to_laundry")) {
            sb.append("Laundry in: ").append(summary.optInt("days_to_laundry")).append(" day(s)\n")
        }
        // Warns when the upcoming array is missing or empty.
        if ((upcoming?.length() ?: 0) == 0)
            sb.append("\n⚠ Nothing upcoming — subscribe to a mess/laundry schedule in My Campus.\n")
    }

    /** Fires a notification immediately — proves the channel/permission work end-to-end. */
    fun testNotification(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Posts on the "campus_brief_v2" channel, so this only shows if that channel exists and
        // notifications are allowed.
        val n = NotificationCompat.Builder(ctx, "campus_brief_v2")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Test notification ✓")
            .setContentText("If you can see this, reminders will arrive too.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .build()
        // The fixed id means repeated tests replace the earlier notification instead of stacking.
        nm.notify(987654, n)
    }
}
