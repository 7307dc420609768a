/*
 * Shows a feed item either as an autoplaying video or, when autoplay is not allowed, as a still
 * preview image with a play button, along with the title, the publisher attribution and an
 * inverted action bar. bind must run before the first measure, because onMeasure reads the
 * lateinit feedItem's width and height. bind also chooses which media views are visible and
 * subscribes to video state changes to toggle the spinner. onMeasure sizes the media to the item's
 * aspect ratio and drops the text that doesn't fit, then onLayout centers that block vertically
 * above the action bar. Carousel activation drives play and pause.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import app.kit.tracking.Trackable
import app.resources.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLFlippableVideoView.VideoState
import flipboard.gui.FLFlippableVideoView.VideoStateMessage
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.ImageLoader
import flipboard.util.VideoTypeResolver

/**
 * A view containing an autoplaying video.
 */

class AutoPlayVideoItemView(context: Context) : MarginViewGroup(context), CarouselPage,
    ItemContainer,
    Trackable {

    private val videoView: FLFlippableVideoView by bindView(R.id.autoplay_video_view)
    private val titleTextView: TextView by bindView(R.id.autoplay_video_title)
    private val publisherAttributionView: AttributionPublisher by bindView(R.id.autoplay_video_publisher)
    private val previewImageView: FLMediaView by bindView(R.id.autoplay_video_image)
    private val progressBar: ProgressBar by bindView(R.id.autoplay_progress_bar)
    private val playButton: ImageView by bindView(R.id.autoplay_play_button)

    private val itemActionBar: ItemActionBar by bindView(R.id.autoplay_video_action_bar)

    private lateinit var feedItem: FeedItem

    /**
     * Extra space reserved above the content, set through setItemOffset. onMeasure counts it as
     * used height and onLayout starts stacking below it, but changing it does not itself request a
     * new layout.
     */
    private var topOffset: Int = 0

    // Helper property used to record this views usage on the parent section.
    var sectionViewUsageTracker: SectionTracker? = null

    private val itemSpace: Int by bindDimen(R.dimen.item_space)

    // Autoplay is only allowed if it is enabled both here and globally.
    var allowAutoPlay = true
        get() = field && VideoTypeResolver.isAutoplayEnabled()

    override fun getItem(): FeedItem = feedItem

    init {
        LayoutInflater.from(context).inflate(R.layout.item_autoplay_video, this)
        playButton.setOnClickListener(ForwardClickListener(this))
    }

    override fun getView(): AutoPlayVideoItemView = this

    override val isTrackable: Boolean
        get() = true

    /**
     * If allowed, starts the autoplay when given true. Otherwise, should pause.
     */
    override fun setCarouselPageActive(active: Boolean) {
        // The video view always learns whether its page is active; autoplay and play/pause are
        // only touched when autoplay is allowed, so a non-autoplay item never starts on its own.
        videoView.setPageActive(active)
        if (allowAutoPlay) {
            videoView.setAutoPlay(active)
            if (active) {
                videoView.play()
            } else {
                videoView.pause()
            }
        }
    }

    /**
     * The parameters are in parent coordinates, so left/top/right/bottom are converted to this
     * view's own space, inside the padding.
     */
    override fun onLayout(changed: Boolean, leftu: Int, topu: Int, rightu: Int, bottomu: Int) {
        val left = paddingLeft
        val top = paddingTop
        val right = rightu - leftu - paddingRight
        val bottom = bottomu - topu - paddingBottom
        // Uses maxHeight rather than the measured height, so the centering reserves the title's
        // full maximum even when the title is shorter or hidden.
        val titleHeight = titleTextView.maxHeight

        var placeTop = top + topOffset
        // The action bar is pinned to the bottom edge; actionBarBottom, bottom minus what
        // layoutBottom returns, is the lower limit of the area the media block is centered in.
        val actionBarBottom =
            bottom - MarginViewGroup.layoutBottom(itemActionBar, bottom, left, right, Gravity.CENTER)

        // Vertically center the image, play button, progress bar, title, and attribution
        val publisherAttributionHeight = MarginViewGroup.getChildHeight(publisherAttributionView)
        // Video and preview occupy the same slot, so the taller of the two sets the slot height.
        val videoImageHeight = Math.max(
            MarginViewGroup.getChildHeight(videoView),
            MarginViewGroup.getChildHeight(previewImageView)
        )

        val requiredHeight =
            titleHeight + videoImageHeight + publisherAttributionHeight
        val spaceForVideo = actionBarBottom - placeTop
        // Worked example: placeTop 0, actionBarBottom 1000 and requiredHeight 600 give placeTop
        // 500 - 300 = 200. If requiredHeight exceeds the space, the shift is negative and the
        // block rises above topOffset.
        placeTop += spaceForVideo / 2 - requiredHeight / 2

        MarginViewGroup.layoutTop(previewImageView, placeTop, left, right, Gravity.CENTER)
        MarginViewGroup.layoutTop(videoView, placeTop, left, right, Gravity.CENTER)
        // The spinner and the play button are both centered over the media rectangle, not over the
        // whole view.
        MarginViewGroup.layoutCentered(progressBar, left, placeTop, right, placeTop + videoImageHeight)
        MarginViewGroup.layoutCentered(
            playButton,
            left,
            placeTop,
            right,
            placeTop + videoImageHeight
        )
        placeTop += videoImageHeight
        // layoutTop's return value is added so the attribution sits directly under the title.
        placeTop += MarginViewGroup.layoutTop(titleTextView, placeTop, left, right, Gravity.START)
        MarginViewGroup.layoutTop(publisherAttributionView, placeTop, left, right, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        val requestedWidth = width - paddingLeft - paddingRight
        val requestedHeight = height - paddingTop - paddingBottom

        // The height budget starts with the top offset already spent; the action bar is charged
        // next, before the media is sized.
        var heightUsed = topOffset

        measureChildWithMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(playButton, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(itemActionBar, widthMeasureSpec, heightMeasureSpec)
        heightUsed += MarginViewGroup.getChildHeight(itemActionBar)

        val aspectRatio: Double
        // Falls back to 16:9 when either dimension is zero, which also avoids dividing by zero.
        if (feedItem.width == 0 || feedItem.height == 0) {
            aspectRatio = 16 / 9.0
        } else {
            aspectRatio = feedItem.width.toDouble() / feedItem.height.toDouble()
        }

        var imageWidth: Int
        var imageHeight: Int
        // The media takes the full width first. Example at 16:9: a width of 1080 gives a height of
        // 607, but if only 500 is left the height becomes 500 and the width 888.
        var spaceForImage = requestedHeight - heightUsed
        imageWidth = requestedWidth
        imageHeight = (requestedWidth / aspectRatio).toInt()
        if (imageHeight > spaceForImage) {
            // ... so that there is enough space for video.
            imageHeight = spaceForImage
            imageWidth = (spaceForImage * aspectRatio).toInt()
        }
        var widthSpec = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY)
        var heightSpec = MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY)
        measureChildWithMargins(videoView, widthSpec, heightSpec)
        measureChildWithMargins(previewImageView, widthSpec, heightSpec)
        heightUsed += imageHeight

        // Both are reset to visible on every pass, so text hidden in a tight pass can come back
        // when more room is available.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // The title and attribution are measured against the full parent specs and kept only while
        // the running total stays within requestedHeight. The title is hidden only together with
        // the attribution, and the attribution can be dropped on its own.
        if (heightUsed < requestedHeight) {
            // Do title and author fit?
            measureChildWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
            heightUsed += MarginViewGroup.getChildHeight(titleTextView)
            if (heightUsed > requestedHeight) {
                // No.
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                // Just title?
                measureChildWithMargins(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                heightUsed += MarginViewGroup.getChildHeight(publisherAttributionView)
                if (heightUsed > requestedHeight) {
                    // No.
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.feedItem = item
        if (FlipboardManager.instance.isItemSpacingEnabled()) {
            setPadding(itemSpace, itemSpace, itemSpace, itemSpace)
        }
        setBackgroundColor(Color.BLACK)
        AppUtils.setTextOrHide(titleTextView, item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        // Show thumbnail
        val image = item.getAvailableImage()
        // The dark gray background shows while the image loads, or permanently when the item has
        // no image.
        previewImageView.setBackgroundColor(AppUtils.getColor(context, R.color.gray_dark))
        if (image != null) {
            ImageLoader.with(context)
                .placeholder(R.color.gray_dark)
                .load(image)
                .into(previewImageView)
        }

        // The allowAutoPlay getter also checks the global setting, so the video-or-preview choice
        // is fixed at bind time from both flags: video plus spinner, or preview plus play button.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE

        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE

        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }
        videoView.setPlaybackEnabled(false)

        // Shows the spinner while the video is preparing or buffering and hides it once it is
        // playing, buffered, paused or stopped. An error state is only reported as a non-fatal
        // exception, and other states are ignored.
        videoView.getVideoStateObservable().subscribe(
            object : DisposableSubscriber<VideoStateMessage>() {
                override fun onNext(videoState: VideoStateMessage) {
                    when (videoState.state) {
                        VideoState.Preparing, VideoState.Buffering ->
                            progressBar.visibility = View.VISIBLE

                        VideoState.Playing, VideoState.Buffered, VideoState.Paused, VideoState.Stopped ->
                            progressBar.visibility = View.GONE

                        VideoState.Error -> {
                            val exception = IllegalStateException("Error playing video")
                            CrashReporter.recordNonFatal(exception)
                        }

                        else -> {
                        }
                    }
                }
            })
    }

    /**
     * Only index 0 can receive a listener; other indexes, or a missing action view, are silently
     * ignored.
     */
    fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {
        if (index == 0) {
            val item = itemActionBar.getActionView(index)
            item?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Always returns true. The offset takes effect on the next measure and layout pass.
     */
    fun setItemOffset(offset: Int): Boolean {
        topOffset = offset

        return true
    }

    /**
     * Turns autoplay on unless the item's parent group is a storyboard, and only when autoplay is
     * allowed. It never turns autoplay off and returns its argument unchanged.
     */
    fun prepareAutoPlay(autoplay: Boolean): Boolean {
        val parent = feedItem.parentGroup
        if (parent == null || !parent.isStoryBoard()) {
            if (allowAutoPlay) {
                // Set to autoplay.
                videoView.setAutoPlay(true)
            }
        }
        return autoplay
    }
}
