package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import java.io.IOException

/**
 * Plays one video URI with the platform MediaPlayer on a texture, as VideoView does, and reports taps, the share
 * played (percent, while playing) and buffering. [getTotalWatchedTime] is the time (ms) it played in all.
 */
@SuppressLint("ViewConstructor")
class VideoPlayerView(context: Context, private val tapListener: OnVideoTapListener?, private val progressListener: OnPlaybackProgressListener?) :
    FrameLayout(context), TextureView.SurfaceTextureListener {

    fun interface OnVideoTapListener {
        fun onTap()
    }

    fun interface OnPlaybackProgressListener {
        fun onProgress(percentageDone: Int)
    }

    fun interface OnBufferingUpdateListener {
        fun onBufferingUpdate(percentLoaded: Int)
    }

    private val textureView = TextureView(context)
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    private var startWhenPrepared = false
    private var pendingSeek = -1
    private var bufferPercentage = 0
    private var videoWidth = 0
    private var videoHeight = 0
    private var playStartedAt = 0L
    private var watchedTime = 0L
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private var errorListener: MediaPlayer.OnErrorListener? = null
    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var bufferingCallback: OnBufferingUpdateListener? = null

    private val progressTick = object : Runnable {
        override fun run() {
            val duration = getDuration()
            if (isPlaying && duration > 0) {
                progressListener?.onProgress((getCurrentPosition().toLong() * 100 / duration).toInt().coerceIn(0, 100))
                postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        completionListener = listener
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener?) {
        errorListener = listener
    }

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener?) {
        preparedListener = listener
    }

    fun setBufferingUpdateCallback(callback: OnBufferingUpdateListener?) {
        bufferingCallback = callback
    }

    /** Starts loading [uri]; the prepared listener is told when it can play, the error listener when it can't. */
    fun setVideoURI(uri: Uri) {
        release()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        mediaPlayer.setOnPreparedListener { mp ->
            prepared = true
            videoWidth = mp.videoWidth
            videoHeight = mp.videoHeight
            if (pendingSeek >= 0) mp.seekTo(pendingSeek)
            pendingSeek = -1
            preparedListener?.onPrepared(mp)
            if (startWhenPrepared) start()
        }
        mediaPlayer.setOnVideoSizeChangedListener { _, width, height -> setVideoSize(width, height, 0) }
        mediaPlayer.setOnBufferingUpdateListener { _, percent ->
            bufferPercentage = percent
            bufferingCallback?.onBufferingUpdate(percent)
        }
        mediaPlayer.setOnCompletionListener { mp ->
            stopClock()
            completionListener?.onCompletion(mp)
        }
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            stopClock()
            prepared = false
            errorListener?.onError(mp, what, extra) ?: false
        }
        try {
            mediaPlayer.setDataSource(context, uri)
            surface?.let { mediaPlayer.setSurface(it) }
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            errorListener?.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        } catch (e: IllegalArgumentException) {
            errorListener?.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    fun start() {
        val mediaPlayer = player
        if (mediaPlayer == null || !prepared) {
            startWhenPrepared = true
            return
        }
        startWhenPrepared = false
        if (mediaPlayer.isPlaying) return
        mediaPlayer.start()
        playStartedAt = System.currentTimeMillis()
        removeCallbacks(progressTick)
        post(progressTick)
    }

    fun pause() {
        startWhenPrepared = false
        if (prepared && player?.isPlaying == true) {
            player?.pause()
            stopClock()
        }
    }

    fun seekTo(position: Int) {
        if (prepared) player?.seekTo(position) else pendingSeek = position
    }

    val isPlaying: Boolean
        get() = prepared && player?.isPlaying == true

    fun getCurrentPosition(): Int = if (prepared) player?.currentPosition ?: 0 else 0

    /** The length of the video in ms; -1 until it is known. */
    fun getDuration(): Int = if (prepared) player?.duration ?: -1 else -1

    fun getBufferPercentage(): Int = bufferPercentage

    fun getTotalWatchedTime(): Long = watchedTime + if (playStartedAt > 0) System.currentTimeMillis() - playStartedAt else 0

    /** The video is [width] x [height]: it shows as large as fits, in the middle. */
    fun setVideoSize(width: Int, height: Int, orientation: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        if (videoWidth <= 0 || videoHeight <= 0) {
            textureView.layout(0, 0, w, h)
            return
        }
        val scale = minOf(w.toFloat() / videoWidth, h.toFloat() / videoHeight)
        val vw = (videoWidth * scale).toInt()
        val vh = (videoHeight * scale).toInt()
        textureView.layout((w - vw) / 2, (h - vh) / 2, (w + vw) / 2, (h + vh) / 2)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            tapListener?.onTap()
            performClick()
        }
        return true
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture).also { player?.setSurface(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        player?.setSurface(null)
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    private fun stopClock() {
        removeCallbacks(progressTick)
        if (playStartedAt > 0) watchedTime += System.currentTimeMillis() - playStartedAt
        playStartedAt = 0
    }

    private fun release() {
        stopClock()
        player?.release()
        player = null
        prepared = false
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
