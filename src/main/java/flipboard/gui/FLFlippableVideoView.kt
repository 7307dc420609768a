package flipboard.gui

import android.content.Context
import android.net.Uri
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

    private val videoView = VideoView(context)
    private val states = PublishSubject.create<VideoStateMessage>()
    private var url: String? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var autoPlay = false
    private var pageActive = false
    private var playbackEnabled = true

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoView.setOnPreparedListener {
            report(VideoState.Prepared)
            if (autoPlay && pageActive) play()
        }
        videoView.setOnCompletionListener { report(VideoState.Stopped) }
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
        report(VideoState.Playing)
    }

    fun pause() {
        if (!videoView.isPlaying) return
        videoView.pause()
        report(VideoState.Paused)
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
