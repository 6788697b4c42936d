package `in`.obvelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fires when a pre-scheduled reminder comes due and hands it to the scheduler to post.
 * Uses goAsync so the short-lived broadcast isn't killed before the work finishes.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The broadcast stays alive until finish is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Missing extras fall back to "ObveLin" for the title and empty strings elsewhere.
                // url and image_url may stay null.
                NotificationScheduler.fire(
                    ctx,
                    intent.getStringExtra("title") ?: "ObveLin",
                    intent.getStringExtra("body") ?: "",
                    intent.getStringExtra("url"),
                    intent.getStringExtra("image_url"),
                    intent.getStringExtra("schedule_label") ?: "",
                    intent.getStringExtra("key") ?: "",
                )
            } finally {
                // Called in finally so the broadcast is released even if firing throws.
                pending.finish()
            }
        }
    }
}
