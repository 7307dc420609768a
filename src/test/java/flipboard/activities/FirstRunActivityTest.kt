package flipboard.activities

import android.view.View
import android.widget.TextView
import app.resources.ResourceIds
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import flipboard.util.FirstLaunchManager
import flipboard.util.NavigationHelper
import org.robolectric.shadows.ShadowLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirstRunActivityTest {

    @Test
    fun coverFlipsToCategoriesAndPickingOneEnablesDone() {
        val context = RuntimeEnvironment.getApplication()
        StandIn.app()
        val intent = NavigationHelper.createIntent(context)
        val activity = Robolectric.buildActivity(FirstRunActivity::class.java, intent).setup().get()

        val cover = activity.findViewById<TextView>(ResourceIds.first_launch_cover_sign_in)
        assertTrue(cover.isShown)
        activity.findViewById<View>(ResourceIds.first_launch_flipboard_logo).performClick()

        val done = activity.findViewById<View>(ResourceIds.first_run_done_button)
        assertFalse(done.isEnabled)
        val grid = activity.findViewById<android.view.ViewGroup>(ResourceIds.first_run_categories_grid)
        grid.getChildAt(0).performClick()
        assertTrue(done.isEnabled)
        assertEquals(1, FlipboardManager.instance.selectedFirstRunSections().size)
    }

    @Test
    fun offlineFirstLaunchSaysTheNetworkIsNotAvailable() {
        val context = RuntimeEnvironment.getApplication()
        StandIn.app()
        val activity = Robolectric.buildActivity(FirstRunActivity::class.java, NavigationHelper.createIntent(context)).setup().get()
        val network = FlipboardManager.instance.networkManager
        assertFalse(FirstLaunchManager.showNoNetworkDialog(activity))

        network.updateNetworkState(false, false, false)
        assertTrue(FirstLaunchManager.showNoNetworkDialog(activity))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("no_network")!!.isAdded)
    }
}
