package flipboard.gui.people

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardUrlHandler
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** E1 from a section header: a topic's header (tablet) follows it; the user's sections on the server follow it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TopicFollowTest {

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        view.isShown && test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    @Test
    fun headerFollowButtonFollowsTheTopic() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("ivan"))
        app.setShowFirstLaunch(false)
        val context = RuntimeEnvironment.getApplication()
        FlipboardUrlHandler.handleUrl(context, Uri.parse("flipboard://showsection/topic%2Fscience?feedType=topic"), "test", null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val id = { name: String -> app.resources.getIdentifier(name, "id", "flipboard.app") }

        val button = StandIn.waitFor(45_000) { find(activity.window.decorView) { it.id == id("package_action_bar_follow_button") } }
        button.findViewById<View>(id("follow_button_internal")).performClick()
        StandIn.waitUntil { StandIn.server.state.user(app.user.uid).getAsJsonArray("follows").any { it.asString == "topic/science" } }
    }
}
