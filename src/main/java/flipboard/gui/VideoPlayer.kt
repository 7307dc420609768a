/*
 * Wraps an ExoPlayer shown in a PlayerView, building the player when the view attaches to a window
 * and releasing it when the view detaches. A caller binds a URL and callbacks, then toggles
 * setActive: activating starts playback if autoplay is enabled, and deactivating pauses and
 * reports total play time and play count for the session. While playing, a 400 ms timer polls the
 * position and reports percentage progress, and player events drive the loading indicator and the
 * play-time bookkeeping. The resume point lives in pendingSeek, which pause sets and the next
 * startPlayback seeks to. Audio focus is requested and abandoned only when the player is not
 * muted.
 */
package flipboard.gui

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.ScreenUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import flipboard.util.FlipLogger
import flipboard.util.VideoTypeResolver
import java.util.concurrent.TimeUnit

/**
 * When controlView is null, reaching the end of the media pauses the player through
 * playerListener; with a control view, the end is left to that view.
 */
class VideoPlayer(private val playerView: PlayerView, private val loadingView: View,
        private val playButton: View? = null, private val muted: Boolean = true,
        private val controlView: PlayerControlView? = null) {

    /**
     * Progress is a percentage from 0 to 100; onSessionEnd receives the milliseconds accumulated
     * while playing and the number of plays counted since the last clear.
     */
    interface PlaybackCallbacks {
        fun onProgress(progress: Float, duration: Long)
        fun onPlayingChanged(playing: Boolean)
        fun onSessionEnd(sessionPlayTime: Long, playCount: Int)
        fun onBufferingComplete()
    }

    companion object {
        /**
         * Inflates the video layout into the parent and wires its views, using the default muted
         * setting and no control view.
         */
        fun create(parentFrameLayout: FrameLayout): VideoPlayer {
            LayoutInflater.from(parentFrameLayout.context).inflate(LayoutRes.video, parentFrameLayout)
            val playerView: PlayerView = parentFrameLayout.findViewById(ResourceIds.video_player_view)
            val playButton: View? = parentFrameLayout.findViewById(ResourceIds.video_play_button)
            val loadingView: View = parentFrameLayout.findViewById(ResourceIds.video_loading_indicator)
            return VideoPlayer(playerView, loadingView, playButton)
        }
    }

    /**
     * Kept across player release, so a re-attached view can prepare the same media on its new
     * player.
     */
    private var videoUri: Uri? = null
    private var player: ExoPlayer? = null

    private var callbacks: PlaybackCallbacks? = null
    private var active: Boolean = false
    private var playing: Boolean = false

    /**
     * Written by videoSizeListener and zero until the player first reports a size.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    private var progressDisposable: Disposable? = null

    private var playStartTime: Long = 0
    private var totalPlayTime: Long = 0
    private var playCount: Int = 0

    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    private val logger = FlipLogger.getOrCreate("video")

    private val videoSizeListener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoWidth = videoSize.width
            videoHeight = videoSize.height
        }
    }

    /**
     * Position the next startPlayback seeks to.
     */
    private var pendingSeek: Long = C.TIME_UNSET

    /**
     * Both getters report C.TIME_UNSET while no player exists.
     */
    val position: Long
        get() = player?.currentPosition ?: C.TIME_UNSET

    val duration: Long
        get() = player?.duration ?: C.TIME_UNSET

    val seekPosition: Long
        get() = pendingSeek

    /**
     * For a 1920x1080 video this gives about 1.78, and 0 before the size is known.
     */
    val aspectRatio: Float
        get()  = if (videoWidth > 0 && videoHeight > 0) 1f * videoWidth / videoHeight else 0f

    /**
     * Example with a duration of 10000 ms: a seek of 9700 leaves 300 ms, under the 500 ms margin,
     * so playback restarts at 0, while a seek of 5000 is kept.
     */
    fun setPendingSeek(seek: Long) {
        val playerDuration = duration
        // Start over when the duration is unknown or the position is too close to the end
        pendingSeek = if (playerDuration == C.TIME_UNSET || (playerDuration - seek) < 500) {
            0
        } else {
            seek
        }
    }

    private val playerListener = object : Player.Listener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                // buffering
                2 -> {
                    loadingView.visibility = View.VISIBLE
                }
                // ready
                3 -> {
                    loadingView.visibility = View.GONE
                }
                // ended
                4 -> {
                    logger.debug("[${this@VideoPlayer.hashCode()}] playback ended")
                    // Reports exactly 100 at the end, without waiting for the polling timer.
                    callbacks?.onProgress(100f, duration)
                    if (controlView == null) {
                        // Without a play button this stops playback; with one, play-when-ready
                        // stays set, but the button is shown again and the saved position near the
                        // end resolves to 0, so a tap restarts from the beginning.
                        pause(playButton == null)
                    }
                }
            }
            // Checked on every state change, so onBufferingComplete can fire more than once.
            if (player?.bufferedPercentage == 100) {
                logger.debug("[${this@VideoPlayer.hashCode()}] buffering complete")
                callbacks?.onBufferingComplete()
            }
        }

        override fun onIsPlayingChanged(playWhenReady: Boolean) {
            if (playWhenReady) {
                // Only a start near the beginning counts as a new play
                if (position <= 500) {
                    playCount++
                }
                playStartTime = SystemClock.elapsedRealtime()
            } else {
                // A zero start time means no interval is open, so nothing is added.
                if (playStartTime != 0L) {
                    totalPlayTime += SystemClock.elapsedRealtime() - playStartTime
                }
                playStartTime = 0
            }

            callbacks?.onPlayingChanged(playWhenReady)
        }

    }

    /**
     * Both views stay hidden until bind; the player's lifetime follows the view's attachment to a
     * window.
     */
    init {
        playButton?.visibility = View.GONE
        loadingView.visibility = View.GONE
        playButton?.setOnClickListener { startPlayback(true) }
        playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {

            override fun onViewAttachedToWindow(v: View) {
                initializePlayer()
            }

            override fun onViewDetachedFromWindow(v: View) {
                releasePlayer()
            }
        })
    }

    /**
     * Needs both a URI and a player; bind and initializePlayer each call it, so whichever runs
     * second prepares the media. A path such as /v/master.m3u8 selects HLS, and only the path is
     * inspected, not the query string.
     */
    private fun loadSource() {
        val uri = videoUri ?: return
        player?.let {
            val userAgent = ScreenUtil.getUserAgentInfo(playerView.context).first
            val mediaDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
            val mediaSource: MediaSource
            if (uri.path?.contains("m3u8") == true) {
                mediaSource = HlsMediaSource.Factory(mediaDataSourceFactory).apply {
                    setAllowChunklessPreparation(true)
                }.createMediaSource(MediaItem.fromUri(uri))
            } else {
                mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
            }
            it.prepare(mediaSource)
        }
    }

    private fun releasePlayer() {
        logger.debug("[${hashCode()}] release player")
        player?.release()
        player = null
    }

    /**
     * Does nothing when a player already exists, so repeated attach events are harmless.
     */
    fun initializePlayer() {
        logger.debug("[${hashCode()}] initialize player")
        if (player == null) {
            val player: ExoPlayer = ExoPlayer.Builder(playerView.context).build()
            player.addListener(videoSizeListener)
            player.addListener(playerListener)
            playerView.setPlayer(player)
            controlView?.setPlayer(player)

            if (muted) {
                player.setVolume(0.0f)
            }

            // Must be assigned before loadSource, which reads this field.
            this.player = player

            loadSource()
        }
    }

    /**
     * A user tap fades the button out and then resets its alpha, so the next time it is shown it
     * is fully visible.
     */
    private fun startPlayback(userAction: Boolean = false) {
        playing = true
        if (userAction && playButton != null) {
            playButton.animate().alpha(0f).withEndAction {
                playButton.visibility = View.GONE
                playButton.alpha = 1f
            }
        } else {
            playButton?.visibility = View.GONE
        }

        logger.debug("[${hashCode()}] start video at: $pendingSeek")
        player?.seekTo(pendingSeek)
        player?.setPlayWhenReady(true)

        // Ticks arrive on the main thread, and ticks that pile up are dropped. With a position of
        // 3000 and a duration of 12000 the reported progress is 25; values outside 0 to 100 are
        // skipped.
        progressDisposable = Flowable.interval(400, TimeUnit.MILLISECONDS).onBackpressureDrop().observeOn(AndroidSchedulers.mainThread()).subscribe({
            val duration = duration
            if (duration > 0) {
                val progress = 100f * position.toFloat() / duration.toFloat()
                if (progress in 0f..100f) {
                    callbacks?.onProgress(progress, duration)
                }
            }
        })

        if (!muted) {
            // The focus listener ignores every change; it is kept so pause can abandon the same
            // request.
            playerView.context?.let { context ->
                audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                        .requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    fun pause(stopPlayback: Boolean = true) {
        // Repeated pauses are no-ops, so the resume point and the audio focus are handled once per
        // play.
        if (!playing) {
            return
        }
        playing = false
        playButton?.visibility = View.VISIBLE

        // Runs the saved position through the near-end rule, so stopping within 500 ms of the end
        // resumes from 0.
        setPendingSeek(position)

        logger.debug("[${hashCode()}] pause video, current playback position: $pendingSeek")

        if (stopPlayback) {
            player?.setPlayWhenReady(false)
        }

        progressDisposable?.dispose()
        progressDisposable = null

        if (!muted) {
            val audioManager = playerView.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null && audioFocusListener != null) {
                audioManager.abandonAudioFocus(audioFocusListener)
            }
        }
    }

    /**
     * Passes the same measure specs to all three views.
     */
    fun measure(width: Int, height: Int) {
        playerView.measure(width, height)
        playButton?.measure(width, height)
        loadingView.measure(width, height)
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        val resizeMode = when (scaleType) {
            // CENTER_CROP zooms to fill the frame; every other scale type fits the whole video
            // inside the view.
            ImageView.ScaleType.CENTER_CROP -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView.resizeMode = resizeMode
    }

    /**
     * Shows the player and play button; media is prepared now only if a player already exists.
     */
    fun bind(videoUrl: String, callbacks: PlaybackCallbacks) {
        logger.debug("[${hashCode()}] bind: $videoUrl")

        playerView.visibility = View.VISIBLE

        playButton?.visibility = View.VISIBLE

        videoUri = Uri.parse(videoUrl)
        this.callbacks = callbacks

        loadSource()
    }

    /**
     * Resets the URI, callbacks, counters and resume point and hides the views, but leaves the
     * player instance alone.
     */
    fun clear() {
        logger.debug("[${hashCode()}] clear")

        playerView.visibility = View.GONE

        playButton?.visibility = View.GONE
        loadingView.visibility = View.GONE

        videoUri = null
        this.callbacks = null
        playStartTime = 0
        totalPlayTime = 0
        playCount = 0

        setPendingSeek(C.TIME_UNSET)
    }

    fun setActive(active: Boolean) {
        // Only transitions act. Activating while autoplay is off still marks the player active, so
        // a later deactivation still reports the session.
        if (!this.active && active && VideoTypeResolver.isAutoplayEnabled()) {
            startPlayback()
        } else if (this.active && !active) {
            pause()

            logger.debug("[${hashCode()}] session end, total play time: $totalPlayTime ms")
            callbacks?.onSessionEnd(totalPlayTime, playCount)
            // Only play time resets per session; playCount keeps accumulating until clear.
            totalPlayTime = 0
        }
        this.active = active
    }

}
