package flipboard.gui.people

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.SectionActivity
import flipboard.gui.board.ProfileHeaderView
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** E2: a profile's header shows its follower count, which opens the followers sheet; a row opens that profile. */
@RunWith(RobolectricTestRunner::class)
class FollowersTest {

    @Test
    fun followerCountOpensTheFollowersAndARowOpensTheirProfile() {
        val activity = Screens.openSection("alice", "flipboard://showsection/flipboard%2Fuser%2F1004?feedType=profile")
        val app = FlipboardManager.instance
        val id = { name: String -> app.resources.getIdentifier(name, "id", "flipboard.app") }

        val header = StandIn.waitFor(45_000) { Screens.find(activity.window.decorView) { it is ProfileHeaderView } }
        val count = StandIn.waitFor { Screens.find(header) { it.id == id("profile_header_followers_count") } }
        count.performClick()

        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val list = StandIn.waitFor { Screens.find(sheet) { it.id == id("followers_list_recyclerview") } as RecyclerView? }
        val row = StandIn.waitFor { Screens.find(list) { it.parent === list && StandIn.texts(it).contains("Chen Wei") } } // 1003 follows 1004
        row.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("flipboard/user/1003", next.getStringExtra("extra_section_id"))
        val profile = Robolectric.buildActivity(SectionActivity::class.java, next).setup().get()
        StandIn.waitFor(45_000) { Screens.find(profile.window.decorView) { it is ProfileHeaderView && "Chen Wei" in StandIn.texts(it) } }
    }
}
