package flipboard.activities

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.ResourceIds
import flipboard.StartRunner
import flipboard.home.TabletTocActivity
import flipboard.model.FirstRunSection
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The first launch's Done (B1): the new user's home, from the picked categories. */
@RunWith(RobolectricTestRunner::class)
class FirstLaunchTest {

    private fun picker() = StartRunner.launch(true, false, null, null) as FirstRunActivity

    /** Flips to the categories, picks those titled [titles] and taps Done. */
    private fun pickAndDone(activity: FirstRunActivity, vararg titles: String) {
        activity.findViewById<View>(ResourceIds.first_launch_flipboard_logo).performClick()
        val grid = activity.findViewById<ViewGroup>(ResourceIds.first_run_categories_grid)
        (0 until grid.childCount).map { grid.getChildAt(it) }.filter { (it.tag as FirstRunSection).title in titles }.forEach { it.performClick() }
        activity.findViewById<View>(ResourceIds.first_run_done_button).performClick()
    }

    @Test
    fun doneBuildsTheHomeOfANewUserThatALaterStartOpens() {
        val activity = picker()
        pickAndDone(activity, "Travel", "Health")
        val next = StandIn.waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(TabletTocActivity::class.java.name, next.component!!.className)
        assertFalse("no failure dialog on the way", ShadowDialog.getShownDialogs().any { "Help" in StandIn.texts(it.window!!.decorView) })
        // the server made a new user holding the picked sections
        val uid = FlipboardManager.instance.user.uid
        assertNotEquals("0", uid)
        val follows = StandIn.server.state.user(uid).getAsJsonArray("follows").map { it.asString }
        assertTrue(follows.toString(), follows.containsAll(listOf("topic/travel", "topic/health")))
        val toc = StartRunner.start(RuntimeEnvironment.getApplication(), next)
        assertTrue(StandIn.texts(toc.window.decorView).toString(), StandIn.texts(toc.window.decorView).containsAll(listOf("#Travel", "#Health")))

        val later = StartRunner.launch(true, true, null, null)
        assertEquals(TabletTocActivity::class.java, later.javaClass)
        assertEquals(uid, FlipboardManager.instance.user.uid)
        assertTrue(StandIn.texts(later.window.decorView).containsAll(listOf("#Travel", "#Health")))
    }

    @Test
    fun offlineDoneSaysSoAndMakesNoUser() {
        val activity = picker()
        FlipboardManager.instance.networkManager.updateNetworkState(false, false, false)
        pickAndDone(activity, "Food")
        StandIn.waitUntil { activity.supportFragmentManager.findFragmentByTag("error")?.isAdded == true }
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
    }

    @Test
    fun aStateTheServerRefusesFailsWithHelpAndGivesNoUid() {
        val activity = picker()
        // a pick enables Done; with the picks then cleared, the new user's state holds no sections, which the server refuses
        activity.findViewById<View>(ResourceIds.first_launch_flipboard_logo).performClick()
        activity.findViewById<ViewGroup>(ResourceIds.first_run_categories_grid).getChildAt(0).performClick()
        FlipboardManager.instance.firstRunSections.clear()
        activity.findViewById<View>(ResourceIds.first_run_done_button).performClick()
        val failed = StandIn.waitFor { ShadowDialog.getLatestDialog()?.takeIf { "Help" in StandIn.texts(it.window!!.decorView) } }
        assertFalse(activity.isFinishing)
        assertFalse(FlipboardManager.instance.user.isLoggedIn)
        click(failed, "Help")
        val help = StandIn.waitFor { shadowOf(activity).nextStartedActivity }
        assertEquals(com.helpshift.support.newconversation.SupportActivity::class.java.name, help.component?.className)
    }

    private fun click(dialog: Dialog, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(dialog.window!!.decorView)!!.performClick()
    }
}
