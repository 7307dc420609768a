package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.TimeBar
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/**
 * The TV player's controls (layout tv_player_controls): ExoPlayer's play/pause and time bar, plus the section's
 * previous and next videos, full screen, and when a video of a playable section ends, its next one after a countdown.
 */
class TvPlayerControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : PlayerControlView(context, attrs) {

    /** What the controls act on besides the player: the feed around the video and the screen. */
    interface MediaPlayerController {
        val currentPosition: Long
        val duration: Long
        fun hasPreviousVideo(): Boolean
        fun hasNextVideo(): Boolean
        fun nextVideoItem(): FeedItem?
        fun playNextVideo(startMethodData: UsageEvent.PlaybackStartMethodData)
        fun playPreviousVideo(startMethodData: UsageEvent.PlaybackStartMethodData)
        fun isVideoSection(): Boolean
        fun onFullscreenToggle()
        fun isFullscreenActive(): Boolean
        fun onSeekEnd()
    }

    private var controller: MediaPlayerController? = null
    private val previousButton: View = findViewById(R.id.media_controller_previous)
    private val nextButton: View = findViewById(R.id.media_controller_next)
    private val upNextView: TextView = findViewById(R.id.media_controller_auto_next_video_title)
    private val autoNext = Runnable { controller?.playNextVideo(UsageEvent.PlaybackStartMethodData.auto_next_countdown) }

    private val endListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val c = controller ?: return
            val next = c.nextVideoItem()
            if (playbackState == Player.STATE_ENDED && c.isVideoSection() && next != null) {
                upNextView.text = context.getString(R.string.tv_up_next_format, next.title)
                upNextView.visibility = View.VISIBLE
                postDelayed(autoNext, AUTO_NEXT_DELAY_MS)
            } else if (playbackState != Player.STATE_ENDED) {
                cancelAutoNext()
            }
        }
    }

    init {
        previousButton.setOnClickListener { controller?.playPreviousVideo(UsageEvent.PlaybackStartMethodData.manual_previous) }
        nextButton.setOnClickListener { controller?.playNextVideo(UsageEvent.PlaybackStartMethodData.manual_next) }
        findViewById<View>(R.id.media_controller_fullscreen).setOnClickListener { controller?.onFullscreenToggle() }
        upNextView.setOnClickListener { cancelAutoNext() }
        (findViewById<View>(R.id.exo_progress) as TimeBar).addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) = Unit
            override fun onScrubMove(timeBar: TimeBar, position: Long) = Unit
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                controller?.onSeekEnd()
            }
        })
        addVisibilityListener { if (it == View.VISIBLE) updateNavigation() }
    }

    val isShowing: Boolean
        get() = isVisible

    fun setMediaPlayerController(controller: MediaPlayerController) {
        this.controller = controller
        updateNavigation()
    }

    override fun setPlayer(player: Player?) {
        getPlayer()?.removeListener(endListener)
        super.setPlayer(player)
        player?.addListener(endListener)
    }

    /** Restarts the wait before the controls hide, while they show. */
    fun scheduleAutoHide() {
        if (isVisible) show()
    }

    /** Tells [callback] whether the controls show, each time they show or hide. */
    fun setShowHideCallback(callback: (Boolean) -> Unit) {
        addVisibilityListener { callback(it == View.VISIBLE) }
    }

    private fun updateNavigation() {
        previousButton.visibility = if (controller?.hasPreviousVideo() == true) View.VISIBLE else View.GONE
        nextButton.visibility = if (controller?.hasNextVideo() == true) View.VISIBLE else View.GONE
    }

    private fun cancelAutoNext() {
        removeCallbacks(autoNext)
        upNextView.visibility = View.GONE
    }

    private companion object {
        const val AUTO_NEXT_DELAY_MS = 5000L
    }
}
