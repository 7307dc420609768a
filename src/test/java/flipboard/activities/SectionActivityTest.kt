package flipboard.activities

import flipboard.gui.section.SectionLauncher
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {

    @Test
    fun openedSectionShowsItsStoriesFromTheServer() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("farah"))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of("topic/photography", "Photography").launch(context, "test")
        val intent = shadowOf(context).nextStartedActivity
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()

        val section = app.user.getSection("topic/photography")!!
        StandIn.waitUntil { section.items.any { it.title in StandIn.texts(activity.window.decorView) } } // the topic's page binds after its items come
    }
}
