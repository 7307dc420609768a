package flipboard.activities

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import app.resources.R
import flipboard.StartRunner
import flipboard.flip.FlipView
import flipboard.gui.NoContentView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.Group
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.gui.section.item.StoryboardView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.testing.StandIn
import flipboard.util.HappyUserTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The section feed (jobs D1, D2, D11): SectionActivity's flip pages, laid out by the Paginator from the stand-in's feed. */
@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    private lateinit var activity: SectionActivity
    private lateinit var flipView: FlipView
    private lateinit var section: Section

    private val pages get() = (flipView.adapter as SectionPagerAdapter).groups

    private fun open(user: String, id: String, before: () -> Unit = {}) {
        StandIn.app()
        before()
        assertEquals(null, StandIn.signIn(user))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of(id, id).launch(context, "test")
        activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        flipView = StandIn.waitFor { find(activity.window.decorView) }
        section = FlipboardManager.instance.user.getSection(id) ?: activity.getSection()!!
        StandIn.waitUntil { section.lastUpdateTime > 0 && pages.none { it.pageType == Group.PageType.LOADING } }
    }

    private fun find(view: View): FlipView? = view as? FlipView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** The views shown now under [view] (the flip view shows only its current page). */
    private fun shown(view: View): Sequence<View> = if (!view.isShown) emptySequence() else
        sequenceOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { shown(g.getChildAt(it)) } } ?: emptySequence())

    /** Flips to [page] and returns the texts it shows. */
    private fun flipTo(page: Int): List<String> {
        flipView.setCurrentPage(page, false)
        StandIn.waitUntil { flipView.currentPageIndex == page }
        return StartRunner.visibleTexts(flipView)
    }

    @Test
    fun openedSectionShowsItsStoriesOnFlipPages() {
        open("farah", "topic/science")
        val first = pages[0].items.mapNotNull { it.title }
        assertTrue(first.toString(), first.size >= 2)
        assertTrue(flipTo(0).containsAll(first))
        val next = pages[1].items.mapNotNull { it.title }
        assertTrue(next.isNotEmpty() && next.none { it in first })
        assertTrue(flipTo(1).containsAll(next))
    }

    @Test
    fun flippingOnwardsLoadsTheFeedsNextPageThenEndsIt() {
        open("julia", "auth/flipboard/coverstories")
        assertEquals(20, section.items.size)
        assertFalse(section.isEOF())
        while (!section.isEOF()) flipTo(pages.size - 1)
        assertTrue("the second page came", section.items.size > 20)
        StandIn.waitUntil { pages.last().pageType == Group.PageType.NO_CONTENT }
        val requests = StandIn.server.requestLog.count { "updateFeed" in it }
        flipTo(pages.size - 2)
        assertTrue(flipTo(pages.size - 1).contains(activity.getString(R.string.section_end_of_feed)))
        assertEquals("no fetch past the end", requests, StandIn.server.requestLog.count { "updateFeed" in it })
    }

    @Test
    fun serverFailingMidFeedKeepsTheShownPages() {
        open("julia", "auth/flipboard/coverstories")
        val shown = pages.filter { it.pageType == Group.PageType.REGULAR }
        StandIn.server.stop()
        try {
            flipTo(pages.size - 1)
            StandIn.waitUntil { !section.isInProgress }
            assertEquals(20, section.items.size)
            assertTrue(pages.containsAll(shown))
        } finally {
            StandIn.server.start()
            StandIn.newProcess()
        }
    }

    @Test
    fun unknownSectionShowsThatItHasNothing() {
        open("farah", "topic/nosuchtopic")
        assertTrue(section.items.isEmpty())
        assertTrue(flipTo(0).contains(activity.getString(R.string.toc_no_items_error_msg)))
        assertTrue(shown(flipView).any { it is NoContentView })
    }

    @Test
    fun storyboardAndMagazineCardAreDrawnByTheirViews() {
        open("farah", "topic/business")
        val storyboard = flipTo(0)
        assertTrue(shown(flipView).any { it is StoryboardView } && shown(flipView).any { it is HeroItemView })
        assertTrue(storyboard.toString(), storyboard.contains("Work, rethought"))
        // swipes through its cards: a tap on the second opens its section with stories, the third is a video
        val cards = shown(flipView).filterIsInstance<ViewPager>().first()
        val before = StandIn.server.state.usageEvents().size
        cards.setCurrentItem(1, false) // the first swipe is counted
        FlipboardManager.instance.usageManager.flush()
        StandIn.waitFor { StandIn.server.state.usageEvents().drop(before).firstOrNull { it["event_category"].asString == "general" && it["event_action"].asString == "swipe" } }
        shown(cards).first { it is StoryboardItemView }.performClick()
        val bundle = Robolectric.buildActivity(SectionActivity::class.java, StandIn.waitFor { shadowOf(activity).nextStartedActivity }).setup().get()
        StandIn.waitUntil { StartRunner.visibleTexts(bundle.window.decorView).contains("The four-day week, two years in") }
        cards.setCurrentItem(2, false)
        assertTrue(shown(cards).any { it is StoryboardVideoItemView })
        flipView.setCurrentPage(1, true) // a swipe: the page it lands on gets the card after it
        val index = StandIn.waitFor { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); pages.indexOfFirst { g -> g.items.any { it.type == "follow_discovery" } }.takeIf { it >= 0 } }
        val card = flipTo(index)
        assertTrue(shown(flipView).any { it is MagazineRecCarouselView })
        assertTrue(card.toString(), card.contains("Founders")) // the magazine that holds the topic's stories
    }

    @Test
    fun sectionMenuSharesTheSectionsLinkFromTheServer() {
        open("farah", "topic/science")
        flipTo(0)
        val toolbar = shown(flipView).filterIsInstance<FLToolbar>().first()
        assertTrue(toolbar.menu.performIdentifierAction(R.id.section_share_section, 0))
        val chooser = StandIn.waitFor { shadowOf(activity).nextStartedActivity }
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(StandIn.server.requestLog.any { "shorten" in it && "topic%2Fscience" in it })
        assertTrue(link, link.startsWith("http"))
    }

    @Test
    fun happyUserGetsTheRateMeCardInTheFeed() {
        open("farah", "topic/science") {
            // a week without a crash, 7 launches and 4 stories read
            FlipboardManager.instance.sharedPreferences.edit().putLong("happy_user_key_last_crash", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit()
            repeat(7) { HappyUserTracker.recordAppLaunch(); Thread.sleep(2) }
            repeat(4) { HappyUserTracker.incrementDetailViews() }
        }
        var page = 1
        while (pages.none { g -> g.items.any { it.isRateMe() } } && page < pages.size) flipTo(page++) // the card goes in when pages are laid out next
        val card = pages.indexOfFirst { g -> g.items.any { it.isRateMe() } }
        assertTrue(flipTo(card).contains(activity.getString(R.string.rate_me_message)))
        assertTrue(shown(flipView).any { it is RateMeItemView })
    }
}
