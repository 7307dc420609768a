package flipboard.gui.people

import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FindFriendsActivity
import flipboard.gui.community.FollowDiscoveryItemView
import flipboard.service.FlipboardUrlHandler
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** E3 and E1: the `showfriendfinder` link opens find friends with the server's suggestions; a card's button follows. */
@RunWith(RobolectricTestRunner::class)
class FindFriendsTest {

    @Test
    fun friendFinderLinkShowsSuggestionsAndFollowsOne() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("hana"))
        app.setShowFirstLaunch(false)
        val context = RuntimeEnvironment.getApplication()
        assertTrue(FlipboardUrlHandler.handleUrl(context, Uri.parse("flipboard://showfriendfinder"), "test", null))
        val intent = shadowOf(context).nextStartedActivity
        assertEquals(FindFriendsActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(FindFriendsActivity::class.java, intent).setup().get()

        val list = StandIn.waitFor { activity.findViewById<RecyclerView>(app.resources.getIdentifier("user_list_view", "id", "flipboard.app")) }
        val card = StandIn.waitFor { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it is FollowDiscoveryItemView } }
        val name = StandIn.texts(card).first()
        val uid = (1001..1010).map { "$it" }.first { StandIn.server.state.user(it).get("name").asString == name }
        card.findViewById<View>(app.resources.getIdentifier("follow_button_internal", "id", "flipboard.app")).performClick()
        StandIn.waitUntil { StandIn.server.state.user(app.user.uid).getAsJsonArray("followsUsers")?.any { it.asString == uid } == true }
    }

    @Test
    fun aSignedOutUserIsAskedToSignInAndFollowsNoOne() {
        val app = StandIn.app()
        app.setShowFirstLaunch(false)
        val context = RuntimeEnvironment.getApplication()
        FlipboardUrlHandler.handleUrl(context, Uri.parse("flipboard://showfriendfinder"), "test", null)
        val activity = Robolectric.buildActivity(FindFriendsActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val list = StandIn.waitFor { activity.findViewById<RecyclerView>(app.resources.getIdentifier("user_list_view", "id", "flipboard.app")) }
        val card = StandIn.waitFor { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it is FollowDiscoveryItemView } }
        val before = (1001..1010).map { StandIn.server.state.user("$it").getAsJsonArray("followsUsers")?.toString() }
        card.findViewById<View>(app.resources.getIdentifier("follow_button_internal", "id", "flipboard.app")).performClick()
        StandIn.waitFor { activity.supportFragmentManager.findFragmentByTag("login") } // FollowButton: a profile needs a Flipboard account
        assertEquals(before, (1001..1010).map { StandIn.server.state.user("$it").getAsJsonArray("followsUsers")?.toString() })
    }
}
