package flipboard.ads

import android.view.View
import android.view.ViewGroup
import flipboard.StartRunner
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.flip.FlipView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.mraid.MraidView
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** H1: the section feed asks the Flint stand-in for ads at the pages its pacing picks (config "AdPacing": feed [2, 1]), shows and tracks them. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var activity: SectionActivity
    private lateinit var flipView: FlipView

    private fun open(sectionId: String) {
        StandIn.app()
        assertEquals(null, StandIn.signIn("bruno"))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of(sectionId, sectionId).launch(context, "test")
        activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        flipView = StandIn.waitFor { find(activity.window.decorView, FlipView::class.java)?.takeIf { (it.adapter?.count ?: 0) > 1 } }
    }

    private val groups get() = (flipView.adapter as SectionPagerAdapter).groups

    /** The user flips forward to [page], one page at a time, each flip settling (the feed lands on it). */
    private fun flipTo(page: Int) {
        while (flipView.currentPageIndex < page) {
            flipView.setCurrentPage(flipView.currentPageIndex + 1, true)
            repeat(10) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(30) }
        }
    }

    /** Lets the feed's time pass until [condition] holds. */
    private fun settle(condition: () -> Boolean) = StandIn.waitUntil {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun adOnPage(page: Int): String? = groups[page].items.firstNotNullOfOrNull { it.flintAd?.ad_id }

    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) && view.isShown -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    private fun reported(kind: String, ad: String) = StandIn.flint.getEvents(kind).filter { it["ad"]?.asString == ad }.map { it["value"].asString }

    @Test
    fun feedShowsNativeMraidAndVideoAdsAtThePacedPagesAndReportsThem() {
        open("topic/science")
        settle { groups.size > 2 && adOnPage(2) != null } // asked for on landing on the first page
        flipTo(2)
        assertEquals("native-sunlight", adOnPage(2))
        assertTrue(StartRunner.visibleTexts(flipView).contains("Sunlight Solar: power your home with the sun"))
        flipTo(3)
        assertEquals(listOf("impression"), reported("impression", "native-sunlight"))
        flipTo(4)
        assertEquals("mraid-trailways", adOnPage(4))
        assertTrue(find(flipView, MraidAdItemView::class.java)!!.findViewById<MraidView>(flipboard.app.R.id.mraid_container).isShown)
        flipTo(6)
        assertEquals("vast-orbit", adOnPage(6))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://video.example/ads/orbit.mp4"), ShadowMediaPlayer.MediaInfo(8000, 100))
        find(flipView, VideoAdItemView::class.java)!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("https://video.example/ads/orbit.mp4", started.getStringExtra("video_url"))
        Robolectric.buildActivity(VideoActivity::class.java, started).setup()
        ShadowLooper.idleMainLooper(5100, TimeUnit.MILLISECONDS)
        StandIn.waitUntil { reported("metric", "vast-orbit").containsAll(listOf("started", "first_quartile", "midpoint")) }
        assertTrue(reported("metric", "vast-orbit").none { it == "third_quartile" })
    }

    @Test
    fun noAdFromFlintLeavesTheFeedWithoutAdPages() {
        val ads = listOf("native-sunlight", "mraid-trailways", "vast-orbit", "page-harbor")
        ads.forEach { StandIn.flint.setPaused(it, true) }
        try {
            open("topic/food")
            flipTo(3)
            assertEquals("0", StandIn.flint.getEvents("query").last { it["section"].asString == "topic/food" }["ads"].asString)
            assertTrue(groups.none { g -> g.items.any { it.flintAd != null } })
        } finally {
            ads.forEach { StandIn.flint.setPaused(it, false) }
        }
    }

    @Test
    fun feedGoesOnWithoutAdsWhileFlintIsDown() {
        StandIn.flint.setFailing(true)
        try {
            open("topic/music")
            flipTo(2)
            assertTrue(groups.none { g -> g.items.any { it.flintAd != null } })
            assertTrue(StartRunner.visibleTexts(flipView).isNotEmpty())
        } finally {
            StandIn.flint.setFailing(false)
        }
    }
}
