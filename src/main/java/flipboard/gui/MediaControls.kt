package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * The controls over VideoActivity's video (layout media_controls): play/pause, the section's previous and next
 * videos, a seek bar with the times, and an orientation toggle. They show on a tap and hide after a while;
 * at the end of a video of a playable section they offer the next one.
 */
@SuppressLint("ViewConstructor")
class MediaControls(context: Context, private val listener: MediaControlsListener) : FrameLayout(context) {

    /** The player and feed the controls act on. */
    interface MediaControlsListener {
        fun hasPrevious(): Boolean
        fun hasNext(): Boolean
        fun getNextItem(): FeedItem?
        fun isVideoPlayable(): Boolean
        fun isOrientationMatched(): Boolean
        fun toggleOrientation()
        fun lockLandscape()
        fun getBufferPercentage(): Int
        fun getCurrentPosition(): Int
        fun getDuration(): Int
        fun isPlaying(): Boolean
        fun start()
        fun pause()
        fun seekTo(position: Int)
        fun onRewind()
        fun next()
        fun previous()
    }

    private lateinit var playButton: ImageButton
    private lateinit var previousButton: View
    private lateinit var nextButton: View
    private lateinit var seekBar: SeekBar
    private lateinit var playTime: TextView
    private lateinit var duration: TextView
    private lateinit var upNext: TextView

    private val hide = Runnable { visibility = View.GONE }
    private val update = object : Runnable {
        override fun run() {
            updateState()
            if (visibility == View.VISIBLE) postDelayed(this, UPDATE_INTERVAL_MS)
        }
    }

    /** Builds the controls; they stay hidden until [show]. */
    fun attach() {
        LayoutInflater.from(context).inflate(R.layout.media_controls, this, true)
        playButton = findViewById(R.id.media_controller_play)
        previousButton = findViewById(R.id.media_controller_previous)
        nextButton = findViewById(R.id.media_controller_next)
        seekBar = findViewById(R.id.media_controller_seek_bar)
        playTime = findViewById(R.id.media_controller_playtime)
        duration = findViewById(R.id.media_controller_duration)
        upNext = findViewById(R.id.media_controller_auto_next_video_title)
        playButton.setOnClickListener {
            if (listener.isPlaying()) listener.pause() else listener.start()
            show()
        }
        previousButton.setOnClickListener { listener.previous() }
        nextButton.setOnClickListener { listener.next() }
        upNext.setOnClickListener { listener.next() }
        findViewById<View>(R.id.media_controller_fullscreen).setOnClickListener { listener.toggleOrientation() }
        seekBar.max = SEEK_BAR_MAX
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                val target = (listener.getDuration().toLong() * progress / SEEK_BAR_MAX).toInt()
                if (target < listener.getCurrentPosition()) listener.onRewind()
                listener.seekTo(target)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {
                removeCallbacks(hide)
            }
            override fun onStopTrackingTouch(bar: SeekBar) = show()
        })
        visibility = View.GONE
    }

    /** Shows the controls for a few seconds. */
    fun show() {
        if (!::playButton.isInitialized) return
        visibility = View.VISIBLE
        removeCallbacks(update)
        post(update)
        removeCallbacks(hide)
        if (listener.isPlaying()) postDelayed(hide, SHOW_TIMEOUT_MS)
    }

    fun isOrientationMatched(): Boolean = listener.isOrientationMatched()

    fun toggleOrientation() = listener.toggleOrientation()

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (::playButton.isInitialized) {
            playButton.isEnabled = enabled
            seekBar.isEnabled = enabled
        }
    }

    private fun updateState() {
        val total = listener.getDuration()
        val position = listener.getCurrentPosition()
        val playing = listener.isPlaying()
        playButton.setImageResource(if (playing) R.drawable.exo_icon_pause else R.drawable.exo_icon_play)
        playButton.contentDescription = context.getString(if (playing) R.string.video_pause else R.string.video_play)
        previousButton.visibility = if (listener.hasPrevious()) View.VISIBLE else View.GONE
        nextButton.visibility = if (listener.hasNext()) View.VISIBLE else View.GONE
        if (total > 0) {
            seekBar.progress = (position.toLong() * SEEK_BAR_MAX / total).toInt()
            seekBar.secondaryProgress = listener.getBufferPercentage() * SEEK_BAR_MAX / 100
        }
        playTime.text = DateUtils.formatElapsedTime(position / 1000L)
        duration.text = DateUtils.formatElapsedTime(maxOf(total, 0) / 1000L)
        val next = if (total > 0 && position >= total && listener.isVideoPlayable()) listener.getNextItem() else null
        upNext.visibility = if (next != null) View.VISIBLE else View.GONE
        upNext.text = next?.let { context.getString(R.string.tv_up_next_format, it.title) }
    }

    private companion object {
        const val SEEK_BAR_MAX = 1000
        const val SHOW_TIMEOUT_MS = 3000L
        const val UPDATE_INTERVAL_MS = 500L
    }
}
