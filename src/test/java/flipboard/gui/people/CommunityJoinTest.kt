package flipboard.gui.people

import android.widget.EditText
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B5: joining a community group asks for the user's name, bio and avatar first, then joins on the server. */
@RunWith(RobolectricTestRunner::class)
class CommunityJoinTest {

    @Test
    fun joiningAGroupCompletesTheProfileThenJoins() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("dana"))
        app.setShowFirstLaunch(false)
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of(Section("flipboard/magazine/mag8", "magazine", "Contact Sheet", "flipboard", null, false)).launch(context, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val section = app.user.getSection("flipboard/magazine/mag8")!!
        StandIn.waitUntil { section.meta.joinTarget != null }

        // a non-member's compose item asks them to join (SectionView's menu_flip_compose: CommunityPrompts.show)
        val toolbar = StandIn.waitFor { Screens.find(activity.window.decorView) { it is FLToolbar } as FLToolbar? }
        assertTrue(toolbar.menu.findItem(R.id.menu_flip_compose).isVisible)
        toolbar.menu.performIdentifierAction(R.id.menu_flip_compose, 0)
        val sheet = StandIn.waitFor { activity.bottomSheet.sheetView }
        val id = { name: String -> app.resources.getIdentifier(name, "id", "flipboard.app") }
        val name = sheet.findViewById<EditText>(id("community_group_join_full_name"))
        val join = sheet.findViewById<android.view.View>(id("community_group_join_button"))
        name.setText("  ")
        assertFalse(join.isEnabled) // an empty name can't join
        name.setText("Dana O.")
        sheet.findViewById<EditText>(id("community_group_join_bio")).setText("Cooks and travels.")
        assertTrue(join.isEnabled)
        join.performClick()

        StandIn.waitUntil { section.meta.isMember }
        val server = StandIn.server.state
        assertTrue(app.user.uid in server.section("flipboard/magazine/mag8").getAsJsonArray("contributors").map { it.asString })
        assertEquals("Dana O.", server.user(app.user.uid).get("name").asString)
    }
}
