/*
 * Starts a background sync when the pin broadcast arrives; refreshNow does nothing while signed
 * out.
 */
package `in`.obvelin.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The launcher's callback once a widget is pinned: fetch fresh data for it. */
class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        CampusApp.refreshNow(ctx)
    }
}
