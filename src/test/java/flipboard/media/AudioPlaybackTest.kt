package flipboard.media

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.LayoutInflater
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.AudioView
import flipboard.model.toAudioItem
import flipboard.service.FlipboardManager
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
import java.util.concurrent.TimeUnit

/** D9 and A7: an audio item plays in MediaPlaybackService (ExoPlayer plays the stand-in's WAV; the host binds the service). */
@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {

    private lateinit var view: AudioView
    private lateinit var app: FlipboardManager

    /** AudioView (compact: its play button plays) showing the stand-in's short audio item of the music feed. */
    private fun showAudioItem() {
        app = StandIn.app()
        assertEquals(null, StandIn.signIn("farah"))
        val context = RuntimeEnvironment.getApplication()
        SectionLauncher.of("topic/music", "Music").launch(context, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        val section = app.user.getSection("topic/music")!!
        StandIn.waitUntil { section.findItem("item-51") != null }
        view = LayoutInflater.from(activity).inflate(flipboard.app.R.layout.item_audio, null) as AudioView
        view.setCompactPadding(true, false)
        view.bind(section, section.findItem("item-51")!!)
        activity.setContentView(view)
    }

    private fun playing() = app.audioPlayer.isPlaying(view.getItem().toAudioItem(false)!!)

    private fun shownIcon() = shadowOf(view.playOverlay.drawable).createdFromResId

    /** Runs the host's clock in small steps until [condition]. */
    private fun runUntil(condition: () -> Boolean) = StandIn.waitUntil {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        condition()
    }

    private fun notification(): Notification {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.single { it.channelId == "flipboard_media_playback" }
    }

    private fun actionTitles() = notification().actions.map { it.title.toString() }

    @Test
    fun playButtonPlaysTheItemThroughTheServiceAndASecondTapPausesIt() {
        showAudioItem()
        view.playOverlay.performClick()
        StandIn.waitUntil { playing() }
        assertEquals(flipboard.app.R.drawable.audio_pause_button_inverted, shownIcon())
        assertTrue(StandIn.server.requestLog.contains("GET /media/item-51.wav"))

        view.playOverlay.performClick()
        runUntil { !playing() }
        assertEquals(flipboard.app.R.drawable.audio_play_button_inverted, shownIcon())
    }

    @Test
    fun serviceShowsItsNowPlayingNotificationForTheSession() {
        showAudioItem()
        view.playOverlay.performClick()
        runUntil { "Pause" in runCatching { actionTitles() }.getOrDefault(emptyList()) }
        val playing = notification()
        assertEquals(Notification.MediaStyle::class.java.name, playing.extras.getString(Notification.EXTRA_TEMPLATE))
        assertTrue(playing.extras.containsKey(Notification.EXTRA_MEDIA_SESSION))

        view.playOverlay.performClick()
        runUntil { "Play" in actionTitles() }
    }
}
