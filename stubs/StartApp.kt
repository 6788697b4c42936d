// The app's start here, where Robolectric is its host: launches MainActivity as the launcher does
// (through CampusApp, the Application class), runs the steps a user would take, and prints what the
// screen shows after each (a dialog is printed, then closed). Run by tools/start, not by the tests.
// Steps (system property start.steps, space-separated): paste=<token>  google  open=<url>
// menu=<menu item title, "_" for a space>
package stubs

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import `in`.obvelin.app.MainActivity
import `in`.obvelin.app.databinding.ActivityMainBinding
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private var toasts = 0

    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val b = ActivityMainBinding.bind(activity.findViewById(`in`.obvelin.app.R.id.rootView))
        println("\n== start")
        show(activity)
        for (step in System.getProperty("start.steps", "").split(' ').filter { it.isNotBlank() }) {
            val arg = step.substringAfter('=', "")
            when (step.substringBefore('=')) {
                "paste" -> { b.editToken.setText(arg); b.btnPasteToken.performClick() }
                "google" -> b.btnGoogle.performClick()
                "open" -> controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("open_url", arg))
                "menu" -> {
                    val menu = RoboMenu(activity)
                    activity.onCreateOptionsMenu(menu)
                    val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == arg.replace('_', ' ') }
                    activity.onOptionsItemSelected(item)
                }
                else -> error("unknown step $step")
            }
            settle()
            println("\n== after $step")
            show(activity)
        }
    }

    // Lets background work (sync, sign-in, diagnostics) finish and its results reach the screen.
    private fun settle() = repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }

    private fun show(activity: MainActivity) {
        print(activity.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("[dialog]")
            print(it.window!!.decorView, "  ")
            it.dismiss()
        }
        // Only the newest toast text is printed, so when one step shows several only the last
        // appears; the saved count keeps toasts already reported from printing again.
        if (ShadowToast.shownToastCount() > toasts) println("[toast] ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        val nm = activity.getSystemService(NotificationManager::class.java)
        for (n in shadowOf(nm).allNotifications) {
            println("[notification] ${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")}")
        }
    }

    private fun print(v: View, indent: String) {
        if (!v.isShown) return
        val id = if (v.id > 0) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        when (v) {
            is WebView -> println("${indent}WebView$id: ${shadowOf(v).lastLoadedUrl}")
            is ProgressBar -> println("${indent}ProgressBar$id (loading)")
            is EditText -> println("${indent}EditText$id: \"${v.text}\" hint \"${v.hint}\"" + (v.error?.let { " error \"$it\"" } ?: ""))
            is TextView -> if (v.text.isNotEmpty()) println("$indent${v.javaClass.simpleName}$id: \"${v.text}\"")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), indent)
    }
}
