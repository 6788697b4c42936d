/*
 * Registers two notification channels when the process starts and runs the background sync.
 * refreshNow reads the calendar token and launches sync on a shared IO scope; its SupervisorJob
 * keeps one failed sync from cancelling later ones. sync fetches the payload and stores it and the
 * fields derived from it in Prefs. It then arms reminders from the payload, records how many
 * alarms are armed and redraws both widgets.
 */
package `in`.obvelin.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Creates the notification channels and syncs the widget payload with the backend. */
class CampusApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(
            "campus_brief_v2", getString(R.string.channel_campus), NotificationManager.IMPORTANCE_HIGH))
        nm.createNotificationChannel(NotificationChannel(
            "timetable", getString(R.string.channel_timetable), NotificationManager.IMPORTANCE_DEFAULT))
    }

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Starts a sync off the main thread; does nothing while signed out. */
        @JvmStatic
        fun refreshNow(ctx: Context): Job? {
            val app = ctx.applicationContext
            // A null or blank token returns null without launching, so callers get no Job to join.
            val token = Prefs(app).calendarToken?.takeIf { it.isNotBlank() } ?: return null
            return scope.launch { sync(app, token) }
        }

        private fun sync(ctx: Context, token: String) {
            val prefs = Prefs(ctx)
            val now = System.currentTimeMillis()
            // Any network or parse failure records its text and leaves the cached payload, the
            // ETag and lastSyncAt untouched.
            val (json, etag) = try {
                Api.widget(token, prefs.widgetEtag)
            } catch (e: Exception) {
                prefs.lastSyncError = e.toString()
                return
            }
            // 304: the cached payload is still current.
            if (json == null) {
                prefs.lastSyncAt = now
                prefs.lastSyncError = null
                return
            }
            // A JSON reply without ok set to true, such as an error body, is recorded as the error
            // and is not cached.
            if (!json.optBoolean("ok")) {
                prefs.lastSyncError = json.optString("err", "not ok")
                return
            }
            prefs.widgetPayload = json.toString()
            // The ETag is stored only together with the payload it came with, so the next
            // If-None-Match refers to the cached body.
            prefs.widgetEtag = etag
            json.optJSONObject("user")?.optString("name")?.takeIf { it.isNotBlank() }?.let { prefs.userName = it }
            val perk = json.optJSONObject("perk")
            prefs.perkCode = perk?.optString("code")?.ifBlank { null }
            prefs.perkStatus = perk?.optString("status")?.ifBlank { null }
            prefs.lastSyncAt = now
            prefs.lastSyncError = null
            NotificationScheduler.scheduleFromPayload(ctx, json)
            // Entries are "key=whenMs"; those still ahead are the alarms now armed.
            prefs.lastArmedCount = prefs.getScheduledKeys()
                .count { (it.substringAfterLast('=').toLongOrNull() ?: 0L) > now }
            CampusWidget.refreshAll(ctx)
            TimetableWidget.refreshAll(ctx)
        }
    }
}
