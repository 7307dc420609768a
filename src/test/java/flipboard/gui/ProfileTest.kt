package flipboard.gui

import android.view.ViewGroup
import android.widget.ViewFlipper
import app.resources.ResourceIds
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Profile tab (C7): the user's counts, her magazines and her community groups, from the server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Test
    fun profileTabShowsCountsMagazinesAndGroups() {
        val home = Screens.home("alice")
        home.findViewById<ViewGroup>(ResourceIds.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        val profile = home.findViewById<ViewFlipper>(ResourceIds.bottom_nav_ui_view_flipper).getChildAt(4)
        val api = FlipboardManager.instance.flapNetwork
        val uid = FlipboardManager.instance.user.uid
        val magazines = api.getUserMagazines(uid).blockingFirst().magazines!!.map { it.title }
        val groups = api.getUserCommunityGroups(uid).blockingFirst().communities!!.map { it.title }
        check(magazines.isNotEmpty() && groups.isNotEmpty())
        for (title in magazines + groups + listOf("Alice Moreno", "Followers")) {
            StandIn.waitFor { Screens.find(profile, title) }
        }
        val metrics = profile.findViewById<MetricBar>(flipboard.app.R.id.profile_view_metric_bar)
        StandIn.waitFor { Screens.find(metrics, magazines.size.toString()) }
    }
}
