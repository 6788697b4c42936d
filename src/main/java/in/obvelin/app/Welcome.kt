/*
 * Posts a one-off high-priority welcome notification that greets the user by first name and opens
 * the My Campus page in MainActivity when tapped. The same constant serves as the notification id
 * and the PendingIntent request code, so posting again replaces the earlier notification and its
 * tap target.
 */
package `in`.obvelin.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat

/**
 * Welcome notification; tapping it opens My Campus.
 */
object Welcome {
    private const val ID = 424242

    fun post(ctx: Context, name: String?) {
        // Only the first space-separated word is kept, so "First Last" becomes "First"; a null or
        // blank name gives the generic title.
        val who = name?.takeIf { it.isNotBlank() }?.substringBefore(' ')
        val title = if (who != null) "Welcome, $who 👋" else "Welcome to CampusNest 👋"
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // reuses an existing MainActivity and clears the activities above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_url", "https://campusnest.example/mycampus.php")
        }
        val pi = PendingIntent.getActivity(ctx, ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later the notification is only shown if a channel with this id has
        // already been created.
        val n = NotificationCompat.Builder(ctx, "campus_brief_v2")
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText("Your mess menu and laundry days are syncing now. Reminders will arrive at the times you picked in My Campus.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Your mess menu and laundry days are syncing now. Reminders will arrive at the times you picked in My Campus."))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)     // sound + vibrate + lights
            // Explicit default notification sound.
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
        // Notifying with the fixed ID replaces any welcome notification that is still showing.
        ctx.getSystemService(NotificationManager::class.java).notify(ID, n)
    }
}
