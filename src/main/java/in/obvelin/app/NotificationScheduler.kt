package `in`.obvelin.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the backend's `upcoming[]` array and registers alarms for the
 * items whose `notify_when` (or `when`) falls within the next 24 h.
 *
 * Idempotent: a key already armed for the same time is skipped, and
 * re-scheduling a key reuses the same PendingIntent request code.
 */
object NotificationScheduler {

    // Backend `when` / `notify_when` values are ISO-8601 timestamps with an offset.
    private val WHEN_FMT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
        // The pattern's XXX reads the offset from the string itself, so this zone affects only
        // formatting, not the parsed instant.
        timeZone = TimeZone.getTimeZone("Asia/Kolkata")
    }

    // Armed alarms are persisted as a StringSet of "key=whenMs" pairs so that
    // rescheduling the same key with a different alarm time re-arms the alarm.

    fun scheduleFromPayload(ctx: Context, payload: JSONObject) {
        val upcoming = payload.optJSONArray("upcoming") ?: JSONArray()
        val prefs = Prefs(ctx)
        val liveScheduled = HashMap<String, Long>()
        // Load the persisted live set (key=whenMs entries).
        prefs.getScheduledKeys().forEach { entry ->
            val i = entry.lastIndexOf('=')
            // Requires a non-empty key before '='. Entries without a parsable time are dropped
            // here and so are not written back below.
            if (i > 0) {
                val when_ = entry.substring(i + 1).toLongOrNull()
                if (when_ != null) liveScheduled[entry.substring(0, i)] = when_
            }
        }

        val now = System.currentTimeMillis()
        val horizon = now + 24L * 3600 * 1000   // only arm alarms in the next 24 h

        // Build a set of (slot_id, date) keys that are still in the backend's
        // upcoming[]. Any previously-armed alarm whose key isn't in this set
        // gets cancelled.
        val wantedKeys = HashSet<String>()
        for (i in 0 until upcoming.length()) {
            val item = upcoming.optJSONObject(i) ?: continue
            val sid = item.optInt("slot_id", 0)
            val date = item.optString("date")
            // A missing slot_id gives 0 and a missing date gives "", so such items share the key
            // "0:".
            wantedKeys.add("$sid:$date")
        }

        // Cancel stale alarms (in liveScheduled but no longer in wantedKeys)
        // if they haven't actually fired yet.
        liveScheduled.filter { (k, when_) ->
            when_ > now && !wantedKeys.contains(k)
        }.forEach { (k, _) ->
            cancelOne(ctx, k)
            // Safe while iterating, because filter returned a separate map.
            liveScheduled.remove(k)
        }

        for (i in 0 until upcoming.length()) {
            val item = upcoming.optJSONObject(i) ?: continue
            // Prefer notify_when; fall back to `when` only if notify_when is missing.
            val whenStr = item.optString("notify_when").ifEmpty { item.optString("when") }
                .ifEmpty { null } ?: continue
            val whenMs = WHEN_FMT.parse(whenStr)?.time ?: continue
            val slotId = item.optInt("slot_id", 0)
            val key = "$slotId:${item.optString("date")}"
            // Only times in [now, now + 24 h] are armed. Past items are skipped, and a key moved
            // out of that window loses the alarm still pending at its old time.
            if (whenMs < now || whenMs > horizon) {
                if ((liveScheduled[key] ?: 0L) > now) {
                    cancelOne(ctx, key)
                    liveScheduled.remove(key)
                }
                continue
            }

            // If already armed for the SAME alarm time, skip (idempotent).
            // If armed for a DIFFERENT time, reschedule.
            val existing = liveScheduled[key]
            // An equal key and millisecond time means the alarm is already armed, so the item is
            // skipped.
            if (existing != null && existing == whenMs) continue

            // The same key gives the same request code and intent target, so this replaces any
            // earlier alarm for the key rather than adding one.
            scheduleOne(ctx, key, whenMs, item)
            liveScheduled[key] = whenMs
        }

        // Prune: drop entries whose alarm time is more than 48 h in the past.
        val pruneFrom = now - 48L * 3600 * 1000
        // For example, with now at 200,000,000 ms, pruneFrom is 27,200,000. Entries that have
        // already fired stay until they fall behind this mark, because the cancel step only
        // touches future alarms.
        val pruned = liveScheduled.filterValues { it > pruneFrom }
            .map { (k, v) -> "$k=$v" }.toMutableSet()
        prefs.setScheduledKeys(pruned)
    }

    /** Cancel a previously-armed alarm for [key], if any. */
    private fun cancelOne(ctx: Context, key: String) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ctx, NotificationReceiver::class.java)
        // PendingIntent matching ignores extras, so this bare intent with the same request code
        // finds the one built in scheduleOne.
        val pi = PendingIntent.getBroadcast(
            ctx, key.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        am.cancel(pi)
        pi.cancel()
    }

    private fun scheduleOne(ctx: Context, key: String, fireAt: Long, item: JSONObject) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ctx, NotificationReceiver::class.java).apply {
            putExtra("key", key)
            putExtra("title", item.optString("title").ifEmpty { null })
            putExtra("body",  item.optString("body"))
            putExtra("url",   item.optString("link_url"))
            putExtra("image_url", item.optString("image_url"))
            putExtra("schedule_label", item.optString("schedule_label"))
            putExtra("category",  item.optString("category"))
        }
        val pi = PendingIntent.getBroadcast(
            ctx, key.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // On API 31+ exact alarms need the SCHEDULE_EXACT_ALARM grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // Fall back to an inexact alarm without the exact-alarm privilege.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
        }
    }

    /** Posts the notification. */
    suspend fun fire(
        ctx: Context, title: String, body: String, url: String?,
        imageUrl: String?, scheduleLabel: String?, key: String,
    ) {
        // Open MainActivity when the user taps.
        val openIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (url != null) putExtra("open_url", url)
        }
        val pi = PendingIntent.getActivity(
            ctx, key.hashCode(), openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Base builder without a bitmap; upgraded below if image_url loads.
        val notif = NotificationCompat.Builder(ctx, "campus_brief_v2")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSubText(scheduleLabel)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(longArrayOf(0, 250, 120, 250))
            // Show full content on the lock screen.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(false)
            .setShowWhen(true)   // show time-of-notification stamp upper-right

        // Fetch the image with Coil and attach it as large icon + big picture.
        // Wrapped in runCatching so a network/decoding failure never drops the alert.
        if (!imageUrl.isNullOrBlank()) {
            // Any failure while loading leaves bmp null, and the text-only notification is still
            // posted.
            val bmp = runCatching {
                val imageLoader = coil.ImageLoader(ctx)
                val req = coil.request.ImageRequest.Builder(ctx)
                    .data(imageUrl)
                    .allowHardware(false)   // hardware bitmaps can't be drawn in notifications
                    .build()
                // Each callback resumes exactly once. A successful result that is not a
                // BitmapDrawable resumes with null.
                suspendCoroutine<android.graphics.Bitmap?> { cont ->
                    val target = object : coil.target.Target {
                        override fun onStart(placeholder: android.graphics.drawable.Drawable?) {}
                        override fun onSuccess(result: android.graphics.drawable.Drawable) {
                            cont.resumeWith(Result.success(
                                (result as? android.graphics.drawable.BitmapDrawable)?.bitmap))
                        }
                        override fun onError(error: android.graphics.drawable.Drawable?) {
                            cont.resume(null)
                        }
                    }
                    // Copies req and adds the callback target, keeping allowHardware(false).
                    imageLoader.enqueue(coil.request.ImageRequest.Builder(req).target(target).build())
                }
            }.getOrNull()

            if (bmp != null) {
                notif.setLargeIcon(bmp)
                notif.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .bigLargeIcon(null as android.graphics.Bitmap?),
                )
            }
        }

        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Uses the same id as the PendingIntents, so firing a key again replaces its earlier
        // notification.
        nm.notify(key.hashCode(), notif.build())
    }
}
