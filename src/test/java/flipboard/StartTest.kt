package flipboard

import flipboard.activities.DetailActivity
import flipboard.activities.FirstRunActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.ItemOpener
import flipboard.home.TabletTocActivity
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import flipboard.util.HappyUserTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start, as the start command runs it: LaunchActivity picks the screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstLaunchOpensTheFirstLaunchScreen() {
        assertEquals(FirstRunActivity::class.java, StartRunner.launch(false, false, null, null).javaClass)
    }

    @Test
    fun laterLaunchOpensTheHomeCarouselOnAPhone() {
        assertEquals(HomeCarouselActivity::class.java, StartRunner.launch(false, true, "hana", null).javaClass)
    }

    @Test
    fun laterLaunchOpensTheTableOfContentsOnATablet() {
        val toc = StartRunner.launch(true, true, "ivan", null)
        assertEquals(TabletTocActivity::class.java, toc.javaClass)
        // the page after the cover: the signed-in user and the sections he follows on the server
        val texts = StandIn.texts(toc.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Ivan Petrov", "#Music", "#Photography", "#Travel")))
    }

    @Test
    fun laterStartAndOpenedStoryCountTowardsTheRateMeCard() {
        // six starts so far; then a week without a crash and three stories read (set after the start: work left over
        // from an earlier test's process can crash while the start makes the new one, and a crash resets both)
        StandIn.app()
        repeat(6) { HappyUserTracker.recordAppLaunch(); Thread.sleep(2) }
        val home = StartRunner.launch(false, true, "hana", null)
        FlipboardManager.instance.sharedPreferences.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit()
        repeat(3) { HappyUserTracker.incrementDetailViews() }
        assertFalse(HappyUserTracker.isHappyUser())

        val coverStories = FlipboardManager.instance.user.getSection("auth/flipboard/coverstories")!!
        val story = StandIn.waitFor { coverStories.items.firstOrNull { it.type == "post" } } // a tap on a story of the home's first page
        ItemOpener.openFeedItem(story.toValidItem()!!, coverStories, 0, home as HomeCarouselActivity, false, null, "layout")
        Robolectric.buildActivity(DetailActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        assertTrue(HappyUserTracker.isHappyUser())
    }
}
