package flipboard.gui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.VideoView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An item's inline video: it plays its URL while autoplay is on and its page is shown, and reports its states. */
class FLFlippableVideoView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState)

    /** Hears, while the video plays, how far into it playback is, in percent. */
    fun interface DurationCallback {
        fun onDurationChanged(duration: Int)
    }

    private val videoView = VideoView(context)
    private val states = PublishSubject.create<VideoStateMessage>()
    private var url: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var autoPlay = false
    private var pageActive = false
    private var playbackEnabled = true
    private var withoutSound = false
    private var durationCallback: DurationCallback? = null
    private var playingSince = -1L
    private var watchedMs = 0L
    /** Times the video played to its end since the last [markLoopLogged]. */
    var loopCount = 0
        private set
    /** Seconds watched since the last [resetState]. */
    val totalWatchedTime: Long
        get() = (watchedMs + if (playingSince < 0) 0 else SystemClock.elapsedRealtime() - playingSince) / 1000
    private val tick = object : Runnable {
        override fun run() {
            if (!videoView.isPlaying) return
            if (videoView.duration > 0) durationCallback?.onDurationChanged(videoView.currentPosition * 100 / videoView.duration)
            postDelayed(this, 500)
        }
    }

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setOnPreparedListener {
            if (withoutSound && autoPlay) it.setVolume(0f, 0f)
            it.setOnBufferingUpdateListener(bufferingListener)
            it.isLooping = false
            report(VideoState.Prepared)
            if (autoPlay && pageActive) play()
        }
        videoView.setOnCompletionListener {
            loopCount++
            if (looping) return@setOnCompletionListener play()
            stopWatch()
            durationCallback?.onDurationChanged(100)
            report(VideoState.Stopped)
        }
        videoView.setOnErrorListener { _, _, _ -> report(VideoState.Error); true }
        setOnClickListener { if (playbackEnabled) if (videoView.isPlaying) pause() else play() }
    }

    fun getVideoStateObservable(): Observable<VideoStateMessage> = states.hide()

    fun setVideoUrl(url: String?) {
        this.url = url
        if (url != null) {
            report(VideoState.Preparing)
            videoView.setVideoURI(Uri.parse(url))
        }
    }

    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
    }

    /** Whether the page holding the video is the one shown; it pauses when the page leaves. */
    fun setPageActive(active: Boolean) {
        pageActive = active
        if (!active) pause()
    }

    /** Whether a tap on the video plays or pauses it. */
    fun setPlaybackEnabled(enabled: Boolean) {
        playbackEnabled = enabled
    }

    fun play() {
        if (url == null) return
        videoView.start()
        if (playingSince < 0) playingSince = SystemClock.elapsedRealtime()
        report(VideoState.Playing)
        post(tick)
    }

    fun pause() {
        if (!videoView.isPlaying) return
        videoView.pause()
        stopWatch()
        report(VideoState.Paused)
    }

    fun setDurationCallback(callback: DurationCallback?) {
        durationCallback = callback
    }

    /** Mutes the video when it starts by itself. */
    fun setAutoplayWithoutSound(withoutSound: Boolean) {
        this.withoutSound = withoutSound
    }

    fun markLoopLogged() {
        loopCount = 0
    }

    /** Forgets the loops and watched time counted so far, and rewinds if [rewind]. */
    fun resetState(rewind: Boolean) {
        loopCount = 0
        watchedMs = 0
        playingSince = if (videoView.isPlaying) SystemClock.elapsedRealtime() else -1
        if (rewind) videoView.seekTo(0)
    }

    private var cropToFit = false
    private var looping = false
    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null

    /** Whether the video fills its frame (cut to fit) or shows whole in it. */
    fun setCropToFit(crop: Boolean) {
        cropToFit = crop
        requestLayout()
    }

    /** The height the video takes on screen: its frame's, or the video's at the frame's width when it shows whole. */
    fun getScaledHeight(): Int =
        if (cropToFit || videoWidth <= 0 || videoHeight <= 0) measuredHeight else minOf(measuredHeight, measuredWidth * videoHeight / videoWidth)

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
        bufferingListener = listener
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun seekToPosition(positionMs: Int) = videoView.seekTo(positionMs)

    fun getDuration(): Int = videoView.duration

    fun getCurrentPosition(): Int = videoView.currentPosition

    private fun stopWatch() {
        if (playingSince >= 0) watchedMs += SystemClock.elapsedRealtime() - playingSince
        playingSince = -1
    }

    private fun report(state: VideoState) = states.onNext(VideoStateMessage(state))

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth <= 0 || videoHeight <= 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        var height = MeasureSpec.getSize(widthMeasureSpec) * videoHeight / videoWidth
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
