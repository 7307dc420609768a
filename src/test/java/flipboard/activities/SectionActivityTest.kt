package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openedSectionShowsItsStoriesFromTheServer() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("farah"))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of("topic/photography", "Photography").launch(context, "test")
        val intent = shadowOf(context).nextStartedActivity
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()

        val section = app.user.getSection("topic/photography")!!
        StandIn.await<Unit> { done -> Thread { while (section.items.isEmpty()) Thread.sleep(20); done(Unit) }.start() }
        ShadowLooper.idleMainLooper()
        val shown = texts(activity.window.decorView)
        assertTrue(shown.toString(), section.items.any { it.title in shown })
    }
}
