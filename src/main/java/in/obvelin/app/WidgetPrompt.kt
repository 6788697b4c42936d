package `in`.obvelin.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Asks the launcher to pin the app's home-screen widgets. The OS owns widget
 * placement, so the app can only request the system placement sheet.
 *
 * Note: `requestPinAppWidget` does NOT report acceptance synchronously (the user
 * may cancel the system sheet); its result only says whether the request was sent.
 */
object WidgetPrompt {

    /**
     * Any throwable from this query, such as on platforms lacking the API, counts as unsupported.
     */
    fun isSupported(ctx: Context): Boolean = runCatching {
        AppWidgetManager.getInstance(ctx).isRequestPinAppWidgetSupported
    }.getOrDefault(false)

    fun isPlaced(ctx: Context): Boolean = CampusWidget.isPlaced(ctx)

    fun isTimetablePlaced(ctx: Context): Boolean = TimetableWidget.isPlaced(ctx)

    /**
     * Offers to pin the timetable widget. Returns true when the system placement
     * sheet was requested.
     */
    fun requestTimetable(ctx: Context): Boolean {
        if (!isSupported(ctx) || isTimetablePlaced(ctx)) return false
        return runCatching {
            // Request code 1 differs from request()'s 0; both intents target the same receiver, so
            // equal codes would yield one shared PendingIntent, overwritten via
            // FLAG_UPDATE_CURRENT.
            AppWidgetManager.getInstance(ctx).requestPinAppWidget(
                ComponentName(ctx, TimetableWidget::class.java), null,
                PendingIntent.getBroadcast(
                    ctx, 1, Intent(ctx, WidgetPinnedReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }.getOrDefault(false)
    }

    /**
     * Offers to pin the widget. Returns true when the system placement sheet
     * was requested; false when pinning is unsupported, an instance already
     * exists, or the request was rejected.
     */
    fun request(ctx: Context): Boolean {
        // An existing instance skips the prompt, so repeated calls never offer a duplicate widget.
        if (!isSupported(ctx) || isPlaced(ctx)) return false
        // A thrown request returns false, like a rejected one.
        return runCatching {
            AppWidgetManager.getInstance(ctx).requestPinAppWidget(
                ComponentName(ctx, CampusWidget::class.java), null,
                PendingIntent.getBroadcast(
                    ctx, 0, Intent(ctx, WidgetPinnedReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
        }.getOrDefault(false)
    }
}
