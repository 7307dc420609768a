package flipboard.activities

import android.content.Intent
import android.media.MediaPlayer
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.AdMetricValues
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.testing.StandIn
import flipboard.util.ArticleTextFormatter
import flipboard.util.VideoLauncher
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** D8: a tap on a video item opens the player VideoLauncher picks for it (Robolectric's MediaPlayer stands in for the decoder). */
@RunWith(RobolectricTestRunner::class)
class VideoPlaybackTest {

    private lateinit var section: Section
    private lateinit var feed: SectionActivity

    private fun openSection(remoteId: String) {
        val app = StandIn.app()
        assertEquals(null, StandIn.signIn("farah"))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of(remoteId, remoteId).launch(context, "test")
        feed = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        section = app.user.getSection(remoteId)!!
        StandIn.waitUntil { section.items.isNotEmpty() }
    }

    /** What the feed does when the item is tapped; returns the screen it starts. */
    private fun tap(itemId: String): Intent {
        ItemOpener.openFeedItem(section.findItem(itemId)!!.toValidItem()!!, section, 0, feed, false, null, "layout")
        return shadowOf(feed).nextStartedActivity
    }

    /** The host's decoder: the video at [url] lasts [durationMs]. */
    private fun decodes(url: String, durationMs: Int) = ShadowMediaPlayer.MediaInfo(durationMs, 100).also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), it)
    }

    private fun play(intent: Intent, ms: Long): VideoActivity {
        val player = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        return player
    }

    @Test
    fun mp4ItemPlaysToTheEndInVideoActivity() {
        openSection("topic/technology")
        val started = tap("item-31")
        assertEquals(VideoActivity::class.java.name, started.component?.className)
        assertEquals("https://video.example/v/1.mp4", started.getStringExtra("video_url"))
        decodes("https://video.example/v/1.mp4", 8000)
        val player = play(started, 9000)
        assertTrue(StandIn.texts(player.window.decorView).contains("00:08"))
        player.finish()
        assertTrue(shadowOf(player).resultIntent.getBooleanExtra("result_data_playback_completed", false))
    }

    @Test
    fun hlsItemOpensVideoActivityWithItsStream() {
        openSection("topic/science")
        val started = tap("item-52")
        assertEquals(VideoActivity::class.java.name, started.component?.className)
        assertEquals("https://video.example/live/7.m3u8", started.getStringExtra("video_url"))
        decodes("https://video.example/live/7.m3u8", 60000)
        val player = play(started, 2000)
        assertTrue(player.videoView.isPlaying)
    }

    @Test
    fun adVideoReportsTheQuartilesItReached() {
        openSection("topic/technology")
        val metrics = AdMetricValues().apply { started = "q0"; first_quartile = "q25"; midpoint = "q50"; third_quartile = "q75"; completed = "q100" }
        VideoLauncher.startAdVideo(feed, "https://video.example/v/1.mp4", metrics, false, section)
        decodes("https://video.example/v/1.mp4", 8000)
        val player = play(shadowOf(feed).nextStartedActivity, 5100)
        player.finish()
        assertArrayEquals(booleanArrayOf(true, true, true, false, false), shadowOf(player).resultIntent.getBooleanArrayExtra("video_fired_imp"))
    }

    @Test
    fun itemOfATvSectionPlaysInTvVideoActivityWithTheSectionsOtherVideos() {
        openSection("thanks/preview")
        val started = tap("item-31")
        assertEquals(TvVideoActivity::class.java.name, started.component?.className)
        val tv = Robolectric.buildActivity(TvVideoActivity::class.java, started).setup().get()
        val player = tv.findViewById<PlayerView>(flipboard.app.R.id.tv_video_playerView).player!!
        assertEquals("https://video.example/v/1.mp4", player.currentMediaItem?.localConfiguration?.uri.toString())
        StandIn.waitUntil { StandIn.texts(tv.window.decorView).any { it.startsWith("Live: a string quartet") } }
        assertTrue(StandIn.texts(tv.window.decorView).contains("More from thanks/preview"))
        // a byline without a price is the author alone
        assertEquals("Video Desk", ArticleTextFormatter.formatBylineWithLink(tv, null, "Video Desk", null, 0, null) {}.toString())
    }

    @Test
    fun youTubeItemGoesTheWayTheSettingSays() {
        openSection("topic/sports")
        val web = tap("item-53")
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://www.youtube.com/watch?v=flap53", web.dataString)
        StandIn.app().sharedPreferences.edit().putInt("youtube_player_mode", 2).commit()
        val player = tap("item-53")
        assertEquals(YouTubePlayerActivity::class.java.name, player.component?.className)
        assertEquals("flap53", player.getStringExtra("youtube_video_id"))
    }

    @Test
    fun videoWithoutAPlayableUrlOpensNoPlayer() {
        openSection("topic/science")
        val page = tap("item-54")
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://video.example/v/9", page.dataString)
        VideoLauncher.startAdVideo(feed, null, null, false, section)
        val player = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        assertTrue(player.isFinishing)
    }

    @Test
    fun playerErrorClosesVideoActivity() {
        openSection("topic/technology")
        val started = tap("item-31")
        decodes("https://video.example/v/1.mp4", 8000).scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        val player = play(started, 2000)
        assertTrue(player.isFinishing)
        assertFalse(shadowOf(player).resultIntent.getBooleanExtra("result_data_playback_completed", true))
    }
}
