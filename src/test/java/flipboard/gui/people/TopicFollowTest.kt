package flipboard.gui.people

import android.view.View
import flipboard.gui.TopicTagView
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** E1: a story's topic tag opens the topic; a topic's header (tablet) follows it, in the user's sections on the server. */
@RunWith(RobolectricTestRunner::class)
class TopicFollowTest {

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun headerFollowButtonFollowsTheTopic() {
        val activity = Screens.openSection("ivan", "flipboard://showsection/topic%2Fscience?feedType=topic")
        val app = FlipboardManager.instance
        val id = { name: String -> app.resources.getIdentifier(name, "id", "flipboard.app") }

        val button = StandIn.waitFor(45_000) { Screens.find(activity.window.decorView) { it.id == id("package_action_bar_follow_button") } }
        button.findViewById<View>(id("follow_button_internal")).performClick()
        StandIn.waitUntil { StandIn.server.state.user(app.user.uid).getAsJsonArray("follows").any { it.asString == "topic/science" } }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port") // a phone with room for the tag under the story
    fun topicTagOpensTheTopic() {
        val activity = Screens.openSection("ivan", "flipboard://showsection/flipboard%2Fuser%2F1004?feedType=profile")
        val tag = StandIn.waitFor(45_000) { Screens.find(activity.window.decorView) { it is TopicTagView } as TopicTagView? }
        tag.performClick()
        val topic = shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id")!!
        assertEquals("#" + StandIn.server.state.section(topic).get("title").asString.uppercase(), tag.text.toString()) // #FOOD opens topic/food
    }
}
