package flipboard.gui

import android.os.Bundle
import android.view.View
import app.resources.ResourceIds
import flipboard.StartRunner
import flipboard.activities.NotificationsActivity
import flipboard.activities.SectionActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import flipboard.testing.Screens
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Notifications (C6): the user's notifications from the server; a row opens what it names; reading resets the count. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    @Test
    fun listShowsTheNotificationsARowOpensItsSectionAndReadingResetsTheUnreadCount() {
        val omar = Screens.newUser("nn_omar")
        val nina = Screens.newUser("nn_nina")
        check(StandIn.signIn("nn_omar") == null)
        FlipboardManager.instance.flapNetwork.follow(listOf(nina), "flipboard", null).blockingFirst()
        check(StandIn.signIn("nn_nina") == null)
        val user = FlipboardManager.instance.user
        user.fetchUnreadCount()
        StandIn.waitUntil { user.unreadCount == 2 } // the welcome and Omar's follow

        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val row = StandIn.waitFor { Screens.find(activity.window.decorView, "NN_OMAR Test is now following you", partial = true) }
        StandIn.waitUntil { user.unreadCount == 0 }
        val onServer = FlipboardManager.instance.flapNetwork.getUnreadCount("flipboard").blockingFirst()
        assertEquals(0, onServer.getUnreadCount(user.homeSection.remoteId))

        Screens.tap(row)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals(true, opened.getStringExtra("extra_section_id")!!.contains(omar))
    }

    @Test
    fun tabletNotificationsAndSearchOpenedFromTheTableOfContentsComeBackInANewProcess() {
        val toc = StartRunner.launch(true, true, "ivan", null)
        val opened = Robolectric.buildActivity(TabletTocActivity::class.java, TabletTocActivity.createIntent(toc)).setup()
        for (button in listOf(ResourceIds.toc_page_notifications_container, ResourceIds.toc_page_search)) {
            opened.get().findViewById<View>(button).performClick()
        }
        ShadowLooper.idleMainLooper()
        val state = Bundle().also { opened.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(TabletTocActivity::class.java, TabletTocActivity.createIntent(toc)).setup(state).get()
        for (tag in listOf("notifications", "search")) {
            assertNotNull(tag, restored.supportFragmentManager.findFragmentByTag(tag)?.view)
        }
    }
}
