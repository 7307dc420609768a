package flipboard.gui.people

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.Section
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** E4: a magazine's contributors open from its cover; the owner removes one, with undo. */
@RunWith(RobolectricTestRunner::class)
class ContributorsTest {

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        view.isShown && test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }

    /** Clicks the snackbar action [text] (the snackbar is still sliding in: not shown yet). */
    private fun click(activity: SectionActivity, text: String) = StandIn.waitFor {
        generateSequence(listOf(activity.window.decorView)) { views -> views.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }.takeIf { it.isNotEmpty() } }
            .flatten().firstOrNull { it is TextView && it.text.toString() == text }
    }.performClick()

    private fun contributors() = StandIn.server.state.section("flipboard/magazine/mag6").getAsJsonArray("contributors").map { it.asString }

    @Test
    fun ownerRemovesAContributorFromTheCoverWithUndo() {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("julia"))
        app.setShowFirstLaunch(false)
        StandIn.waitUntil { app.user.getMagazineByTarget("mag6") != null } // her magazines, fetched at sign-in
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of(Section("flipboard/magazine/mag6", "magazine", "Run Club", "flipboard", null, false)).launch(context, "test")
        val controller = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup()
        val activity = controller.get()
        val id = { name: String -> app.resources.getIdentifier(name, "id", "flipboard.app") }
        StandIn.waitFor(45_000) { find(activity.window.decorView) { it.id == id("section_cover_contributors_info") } }.performClick() // the cover comes slowly on a busy machine

        val list = StandIn.waitFor { find(activity.window.decorView) { it.id == id("magazine_contributors_list") } as ListView? }
        val row = { generateSequence(StandIn.waitFor { find(list) { it is TextView && it.text.toString() == "Alice Moreno" } }) { it.parent as? View }.first { it.parent === list } }
        row()
        assertTrue(StandIn.texts(list).contains("Julia Santos"))

        row().performLongClick()
        click(activity, "Remove")
        click(activity, "Undo")
        controller.pause().resume()
        assertTrue("1001" in contributors())

        row().performLongClick()
        click(activity, "Remove")
        controller.pause()
        StandIn.waitUntil { "1001" !in contributors() }
    }
}
