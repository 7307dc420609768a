package flipboard.ads

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.board.layout.AdConstructedItem
import app.board.layout.AdItem
import app.board.layout.AdItem2
import app.board.layout.AdShadowItem
import app.board.layout.PackageFeedAdapter
import flipboard.StartRunner
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.flip.FlipView
import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.gui.board.AdMetricsTracker
import flipboard.service.AdManager2
import flipboard.service.ConfigSettings
import flipboard.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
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

    private fun open(sectionId: String, user: String? = "bruno") {
        StandIn.app()
        user?.let { assertEquals(null, StandIn.signIn(it)) }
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

    private fun adView(view: View, ad: String): View? = when {
        (view.tag as? FeedItem)?.flintAd?.ad_id == ad && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { adView(view.getChildAt(it), ad) }
        else -> null
    }

    /** How many reports of each kind Flint had from earlier tests: a test reads only its own. */
    private val earlier = listOf("impression", "click", "metric").associateWith { StandIn.flint.getEvents(it).size }

    private fun reported(kind: String, ad: String) =
        StandIn.flint.getEvents(kind).drop(earlier.getValue(kind)).filter { it["ad"]?.asString == ad }.map { it["value"].asString }

    @Test
    fun feedShowsNativeMraidAndVideoAdsAtThePacedPagesAndReportsThem() {
        open("topic/science")
        settle { groups.size > 2 && adOnPage(2) != null } // asked for on landing on the first page
        assertEquals(listOf(null, null), (0..1).map { adOnPage(it) }) // none before the page the pacing picks
        flipTo(2)
        assertEquals("native-sunlight", adOnPage(2))
        assertTrue(StartRunner.visibleTexts(flipView).contains("Sunlight Solar: power your home with the sun"))
        adView(flipView, "native-sunlight")!!.performClick() // a tap opens the ad's page, and Flint records the click
        assertEquals("https://sunlight.example/offer", shadowOf(activity).nextStartedActivity.getStringExtra("detail_open_url"))
        settle { reported("click", "native-sunlight") == listOf("click") }
        flipTo(3)
        assertEquals(listOf("impression"), reported("impression", "native-sunlight"))
        flipTo(4)
        assertEquals("mraid-trailways", adOnPage(4))
        val mraid = find(flipView, MraidAdItemView::class.java)!!.findViewById<MraidView>(flipboard.app.R.id.mraid_container)
        assertTrue(mraid.isShown)
        settle { reported("impression", "mraid-trailways") == listOf("impression") } // the MRAID view logs its own when seen
        shadowOf(mraid.webView).webViewClient.shouldOverrideUrlLoading(mraid.webView, "https://trailways.example/coast") // the creative's link
        assertEquals("https://trailways.example/coast", shadowOf(activity).nextStartedActivity.dataString) // handleAdClick's click-through
        settle { reported("click", "mraid-trailways") == listOf("click") }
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
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port") // a tablet held upright: a topic scrolls (SectionFeedController), and video may play
    fun scrollingFeedPlacesNativeMraidAndFloatingVideoAdsAndReportsTheirImpressions() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("bruno"))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of("topic/science", "topic/science").launch(context, "test")
        activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val list = StandIn.waitFor { find(activity.window.decorView, RecyclerView::class.java)?.takeIf { (it.adapter?.itemCount ?: 0) > 5 } }
        val rows = (list.adapter as PackageFeedAdapter).items
        val ads = listOf("native-sunlight", "mraid-trailways", "vast-orbit")
        val seen = mutableSetOf<String>()
        settle { // the user scrolls down: an ad is asked for past what was seen, and placed there
            list.scrollBy(0, list.height / 4)
            seen += StartRunner.visibleTexts(list)
            ads.all { reported("impression", it).isNotEmpty() }
        }
        // each placed ad logged by its view, once (Flint's next ad, native-sunlight again, may be placed and seen by then)
        val impressions = StandIn.flint.getEvents("impression").drop(earlier.getValue("impression")).groupBy { it["page_index"].asString }
        assertTrue(impressions.toString(), impressions.values.all { it.size == 1 })
        val placed = rows.filterIsInstance<AdItem2<*>>().take(3)
        assertEquals(ads, placed.map { (it.adHolder as AdManager2.AdHolder).ad.ad_id })
        assertEquals(listOf(AdConstructedItem::class, AdItem::class, AdShadowItem::class), placed.map { it::class })
        assertTrue(seen.contains("Sunlight Solar: power your home with the sun")) // the native ad's story, drawn by NativeAdHolder
        assertTrue(((placed[1].adHolder as AdManager2.AdHolder).view as HomescreenMraidAdView).isShown)
        // the video ad floats over the list, over the row that keeps its place, then stays collapsed at the top
        val video = (placed[2].adHolder as AdManager2.AdHolder).adViewHolder as PersistentVideoAdView
        val shadow = list.findViewHolderForAdapterPosition(rows.indexOf(placed[2]))!!.itemView
        assertTrue(video.isShown && video.parent === list.parent.parent)
        assertEquals(listOf(video.height, shadow.top), listOf(shadow.height, video.translationY.toInt()))
        settle {
            list.scrollBy(0, list.height / 4)
            video.translationY == -video.getCollapseDistance().toFloat()
        }
        assertTrue(video.isShown)
        // the same ad without an MP4 file shows no video, and its page can still be left
        val bare = Ad().apply { item = FeedItem("video").apply { setAdHolder(placed[2].adHolder as AdManager2.AdHolder) } }
        PersistentVideoAdView(activity, flipboard.app.R.layout.persistent_video_ad_ngl).apply {
            bindAd(video.adManager, video.section, bare)
            onPageLeave(1000)
        }
    }

    /** Turns brand safety (for readers not signed in) on or off in the server's config, which the app fetches anew. */
    private fun brandSafety(on: Boolean) {
        StandIn.server.state.setConfig("AdBrandSafetyMinAppVersion", if (on) "4.0.0" else null)
        ConfigSettings.refresh()
        StandIn.waitUntil { AdMetricsTracker.isBrandSafetyEnabled() == on }
    }

    @Test
    fun brandSafetyDropsTheAdWhoseKeysBlockWordsOfThePagesAroundIt() {
        StandIn.app()
        brandSafety(true)
        try {
            open("rss/dailydigest", user = null)
            // the feed itself asks for no ad here: with brand safety, only while stories are left to lay out around it
            var placed: AdManager2.AdHolder? = null
            AdManager2.createForSection("rss/dailydigest", { Point(1080, 1920) }) { placed = it }.reinit(0, 0, 0, null, groups)
            settle { placed != null }
            // Skylark Air keeps away from "airship", a story on the pages around the ad: dropped (Flint hears so), its backup comes
            assertEquals("native-sunlight", placed!!.ad.ad_id)
            val dropped = StandIn.waitFor { StandIn.flint.getEvents("impression").firstOrNull { it["ad"].asString == "native-skylark" } }
            assertEquals(listOf("unplaced", "brand_safety_dropped"), listOf(dropped["event"].asString, dropped["reason"].asString))
        } finally {
            brandSafety(false)
        }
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
