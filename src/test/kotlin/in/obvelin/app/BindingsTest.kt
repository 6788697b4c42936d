/*
 * Checks the generated view bindings against the real layouts under Robolectric, inflating with
 * the app theme so themed attributes resolve.
 */
package `in`.obvelin.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import `in`.obvelin.app.databinding.ActivityMainBinding
import `in`.obvelin.app.databinding.WidgetCampusBinding
import `in`.obvelin.app.databinding.WidgetTimetableBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ObveLin))

    @Test
    fun bindingsInflateTheirLayouts() {
        assertEquals(R.id.web, ActivityMainBinding.inflate(inflater).web.id)
        assertEquals(R.id.w_perk, WidgetCampusBinding.inflate(inflater).wPerk.id)
        // One view from each of the three layouts shows that each binding maps to its own layout.
        assertEquals(R.id.t_row4, WidgetTimetableBinding.inflate(inflater).tRow4.id)
    }

    @Test
    fun aMissingViewIsNamed() {
        val root = WidgetCampusBinding.inflate(inflater).root
        // With a required view removed, bind fails with a NullPointerException whose message names
        // the missing resource id.
        root.removeView(root.findViewById(R.id.w_perk))
        val e = assertThrows(NullPointerException::class.java) { WidgetCampusBinding.bind(root) }
        assertEquals("Missing required view with ID: in.obvelin.app:id/w_perk", e.message)
    }
}
