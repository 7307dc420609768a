/*
 * Displays a sponsored video feed item in one of two modes, chosen when an item is bound:
 * VAST-backed ads (the item carries a vast object) and plain promoted videos. bind stores the
 * item, picks the mode, themes the view, fills its text and creates a verification session. The
 * first onMeasure at a new size picks the video URL, decides between vertical and landscape,
 * starts the player and wires click listeners, then sizes the children; onLayout positions them
 * differently for each mode. Player state events switch the spinner, play button and footer,
 * onVisible starts viewability tracking, and reportPlaybackMetrics logs loops, watch time and view
 * timing, then ends the visibility subscription.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaPlayer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.ColorFilters
import app.util.rx.SimpleObserver
import app.util.view.ViewProvider
import app.vast.VerificationSession
import app.vast.getClickThroughUrl
import app.vast.getClickTrackingUrls
import app.vast.getMediaFiles
import app.vast.getTrackingEvents
import app.vast.pickWidestMp4
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.item.FlipmagDetailView
import flipboard.io.NetworkAvailable
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.MediaFile
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.ImageLoader
import flipboard.util.VideoLauncher
import flipboard.util.VisibilityHelper
import flipboard.util.activity
import flipboard.util.ActivityUtils
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : MarginViewGroup(context, attrs, defStyle), ItemContainer, ViewProvider, FlipmagDetailView.DetailListener, VisibilityHelper.VisibilityListener {
    /**
     * Child views are looked up by resource id through the bindView delegate. The first access
     * happens in onFinishInflate through applyTheme, so the inflated layout must contain every id
     * listed here.
     */
    private val promotedLabel: FLTextView by bindView(ResourceIds.promoted_label)
    private val videoFrame: FrameLayout by bindView(ResourceIds.promoted_video_frame)
    private val videoText: LinearLayout by bindView(ResourceIds.promoted_video_text)
    private val playButton: ImageView by bindView(ResourceIds.promoted_video_play_button)
    private val videoView: FLFlippableVideoView by bindView(ResourceIds.promoted_video_video_view)
    private val progressBar: ProgressBar by bindView(ResourceIds.promoted_video_progress_bar)
    private val fallbackImage: FLMediaView by bindView(ResourceIds.promoted_video_fallback_image)
    val title: FLTextView by bindView(ResourceIds.promoted_video_title)
    val description: FLTextView by bindView(ResourceIds.promoted_video_description)
    private val callToActionView: FLTextView by bindView(ResourceIds.promoted_video_call_to_action)

    /**
     * These views serve only the VAST path. vastFooterLayout is made invisible in bind and is
     * shown again when playback reaches Playing, Paused or Stopped, or when the fallback image is
     * shown.
     */
    private val vastCallToActionButton: TextView by bindView(ResourceIds.vast_call_to_action)
    private val vastLabel: TextView by bindView(ResourceIds.vast_video_label)
    private val captionTextView: TextView by bindView(ResourceIds.vast_video_caption)
    private val vastFooterLayout: View by bindView(ResourceIds.vast_video_footer)

    var section: Section? = null
    var feedItem: FeedItem? = null
    private var videoInfo: Ad.VideoInfo? = null
    /**
     * Set in bind from whether feedItem.vast is non-null. It selects the layout, the click
     * handling, the verification target and which metrics are logged.
     */
    private var isVastAd: Boolean = false
    private var isBlend: Boolean = false
    /**
     * Recomputed only in the size-change block of onMeasure. applyTheme and applyBlendStyling read
     * it, so a call to either before the first measure sees the value left from the previous
     * measure.
     */
    private var isVertical: Boolean = false
    /**
     * Set in onMeasure. While it is null, onAttachedToWindow skips the network subscription and
     * bindClickListeners attaches no video tap handling.
     */
    private var videoUrl: String? = null
    /**
     * Holds the seen-ads subscription started in onVisible; reportPlaybackMetrics disposes it and
     * clears it.
     */
    private var disposable: Disposable? = null
    /**
     * Five flags passed to VideoLauncher and AdMetricsTracker.trackVideoPosition. The array is
     * replaced by the one the full-screen player returns under "video_fired_imp", so flags set
     * there carry back to inline playback.
     */
    private var firedImpressions = booleanArrayOf(false, false, false, false, false)
    /**
     * Stays null when the ad has no vendor verification scripts; otherwise created in bind and
     * recreated after each non-VAST metrics report.
     */
    private var verificationSession: VerificationSession? = null

    /**
     * Counts emissions of this item's flintAd object from AdManager2.getSeenAds since the last
     * onVisible, which resets it to 0.
     */
    private val loopCounter = AtomicInteger(0)

    /**
     * A value of -1 means no seek is pending. It is filled from the playback position before a tap
     * or from the "vast_seek_to" extra on return, and it is applied and cleared on Prepared only
     * when it is greater than 0.
     */
    private var seekPosition = -1
    private var isCurrentPage: Boolean = true

    /**
     * Marks the verification session as buffered once buffering reaches 100 percent. Later
     * callbacks at 100 percent call setBuffered(true) again.
     */
    private val bufferingUpdateListener = object : MediaPlayer.OnBufferingUpdateListener {
        override fun onBufferingUpdate(mediaPlayer: MediaPlayer?, percent: Int) {
            if (percent >= 100) {
                verificationSession?.setBuffered(true)
            }
        }
    }

    /**
     * Constructed with this view as its VisibilityListener and fed the combined visibility in
     * onVisibilityChanged.
     */
    private val viewabilityTracker: VisibilityHelper = VisibilityHelper(this)
    private var wasVisible = false

    override fun setCarouselClickListener(position: Int, onClickListener: View.OnClickListener) {

    }

    override fun canScroll(direction: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem? {
        return feedItem
    }

    override fun getView(): VideoAdItemView
        = this

    /**
     * An item reported visible while not on the current page counts as hidden in
     * onVisibilityChanged.
     */
    override fun setIsCurrentPage(isCurrentPage: Boolean) {
        this.isCurrentPage = isCurrentPage
    }

    /**
     * Runs only once a URL has been picked by onMeasure, so the first attach before any measure
     * subscribes to nothing. After that, every NetworkAvailable state from the network manager
     * calls play().
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (videoUrl != null) {
            ActivityUtils.bindTo(FlipboardManager.instance.networkManager.observeState().filter { it is NetworkAvailable }, this).subscribe { videoView.play() }
        }
    }

    override fun consumesFlip(): Boolean {
        return false
    }

    /**
     * VAST sessions end here. Non-VAST sessions are finished and recreated in
     * reportPlaybackMetrics instead.
     */
    override fun onDetachedFromWindow() {
        if (isVastAd) {
            verificationSession?.finishSession()
        }
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        applyTheme()
        // ORs in the underline flag so the existing paint flags are kept.
        callToActionView.paintFlags = callToActionView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // A single subscription for the view's lifetime. Playing, Paused and Stopped hide the
        // spinner and set the footer or play button for the mode, and Preparing shows the spinner.
        // Error records a non-fatal and swaps in the poster image only when one exists.
        videoView.getVideoStateObservable().doOnNext { videoStateNotification: FLFlippableVideoView.VideoStateMessage ->
            when (videoStateNotification.state) {
                FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped -> resetControlsVisibility()
                FLFlippableVideoView.VideoState.Preparing -> progressBar.visibility = View.VISIBLE
                // The pending seek is cleared after use so a later prepare does not jump again. A
                // position of 0 is never applied, since playback already starts there.
                FLFlippableVideoView.VideoState.Prepared -> if (seekPosition > 0) {
                    videoView.seekToPosition(seekPosition)
                    seekPosition = -1
                }
                FLFlippableVideoView.VideoState.Error -> {
                    CrashReporter.recordNonFatal(IllegalStateException("Error playing video"))
                    // Fall back to the poster image if there is one.
                    feedItem?.posterImage?.let {
                        showFallbackImage()
                    }
                }
                else -> {}
            }
        }.subscribe(SimpleObserver())
    }

    /**
     * Lint is silenced because the size-change branch fetches a drawable during measurement.
     */
    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Picks the widest MP4 among the VAST media files. It is null for non-VAST items or when
        // there is no MP4, and pickVideoUrl then falls back to the poster's videoURL.
        val video = pickWidestMp4(getMediaFiles(feedItem?.vast))
        // Setup runs only when the incoming size differs from the last measured size. On the first
        // pass the measured size is 0, so it runs for any nonzero spec. Rebinding another item at
        // the same size does not repeat it.
        if ((parentWidth != measuredWidth) || (parentHeight != measuredHeight)) {
            isVertical = isVerticalVideo(video, parentWidth, parentHeight)
            val url = pickVideoUrl(video)
            videoUrl = url
            // VAST ads crop only vertical videos to fit, while promoted videos crop only landscape
            // ones.
            videoView.setCropToFit(if (isVastAd) isVertical else !isVertical)
            if (isVertical) {
                videoView.foreground = ContextCompat.getDrawable(context, ColorRes.image_foreground_darkening_mild)
            }
            if (url != null) {
                videoView.setVideoUrl(url)
            } else {
                CrashReporter.recordNonFatal(IllegalStateException("Promoted video null while showing"))
                showFallbackImage()
            }
            bindClickListeners()
            applyBlendStyling()
        }

        measureChildWithMargins(promotedLabel, widthMeasureSpec, heightMeasureSpec)
        measureChildWithMargins(vastFooterLayout, widthMeasureSpec, heightMeasureSpec)
        // Height left after the footer. For example, a parent of 1000 with a 100 px footer leaves
        // 900.
        val contentHeight = parentHeight - vastFooterLayout.measuredHeight
        if (isVastAd) {
            // The title is kept when the space under the label, times 1.6, exceeds the parent
            // height. With 900 content and a 60 px label, 840 × 1.6 = 1344 > 1000, so it shows.
            // Once set to GONE, nothing here makes it visible again.
            val shouldShowTitle = (contentHeight - promotedLabel.measuredHeight) * 1.6 > parentHeight && feedItem?.title != null
            if (!shouldShowTitle) {
                promotedLabel.visibility = View.GONE
            } else {
                promotedLabel.text = feedItem?.title
            }
        }
        val videoHeightAvailable = if (promotedLabel.visibility == View.GONE) contentHeight else contentHeight - promotedLabel.measuredHeight
        // 80% of the available height serves only the non-VAST square test. With 800 available,
        // the width is 640: a 720 px parent makes a small 640×640 video, while a 600 px parent
        // gives 600×600.
        var videoWidth = (videoHeightAvailable * 0.8).toInt()
        val videoHeight: Int
        var smallVideo = false
        if (isVertical) {
            videoWidth = parentWidth
            videoHeight = parentHeight
        } else if (isBlend) {
            videoHeight = videoHeightAvailable
            videoWidth = parentWidth
        } else if (!isVastAd) {
            if (parentWidth > videoWidth) {
                smallVideo = true
            }
            if (!smallVideo) {
                videoWidth = parentWidth
            }
            videoHeight = videoWidth
        } else {
            // Height follows the media file's aspect ratio, capped at the available height. A 1080
            // px width with a 1920×1080 file gives 607; with only 500 available, the height is
            // 500. Without a file the ratio is 1, giving a square.
            val aspectAdjustedHeight = (parentWidth / (if (video != null) video.width.toFloat() / video.height else 1f)).toInt()
            videoHeight = min(aspectAdjustedHeight, videoHeightAvailable)
            videoWidth = parentWidth
        }

        // Measures the non-VAST text first so its height can be checked against the video below.
        applyTitleSizes(smallVideo, widthMeasureSpec, videoHeightAvailable)

        val objectWidthMeasureSpec = MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY)
        val objectHeightMeasureSpec: Int
        // If text, video and label overflow the parent, the text is remeasured at small sizes and
        // the video gets the remaining height. For example, with 940 available, small text of 150
        // and a 0 footer, the video gets 940 − 150 − 0 = 790.
        if (!isVertical && (parentHeight <= videoText.measuredHeight + videoHeight + promotedLabel.measuredHeight)) {
            applyTitleSizes(true, widthMeasureSpec, videoHeightAvailable)
            objectHeightMeasureSpec = MeasureSpec.makeMeasureSpec(videoHeightAvailable - videoText.measuredHeight - vastFooterLayout.measuredHeight, MeasureSpec.EXACTLY)
        } else {
            objectHeightMeasureSpec = MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        }
        measureChildWithMargins(videoFrame, objectWidthMeasureSpec, objectHeightMeasureSpec)
        setMeasuredDimension(parentWidth, parentHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentWidth = r - l
        val parentHeight = b - t
        val parentLeft = paddingLeft
        val parentRight = parentWidth - paddingRight
        if (isVastAd) {
            if (isVertical) {
                // Vertical VAST videos fill the view, with the footer pinned to the bottom over
                // them.
                MarginViewGroup.layoutBottom(vastFooterLayout, parentHeight - paddingBottom, parentLeft, parentRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutTop(videoFrame, 0, 0, parentWidth, Gravity.CENTER)
            } else if (!isBlend) {
                // Sums the video and footer heights so the pair can be centered. With a 1000
                // parent, a 600 video and a 200 footer, objectMargin is 100.
                val footerHeight = videoView.measuredHeight + vastFooterLayout.measuredHeight
                val objectMargin = (parentHeight - footerHeight) / 2
                MarginViewGroup.layoutTop(videoFrame, objectMargin, 0, parentWidth, Gravity.CENTER)
                // Half the gap between the measured height and the scaled video height. Lifting
                // the footer by it keeps it directly under the visible picture: measured 600 and
                // scaled 500 lift it 50 px.
                val footerMargin = (videoView.measuredHeight - videoView.getScaledHeight()) / 2
                MarginViewGroup.layoutTop(vastFooterLayout, objectMargin + videoView.measuredHeight - footerMargin, 0, parentWidth, Gravity.CENTER)
            } else {
                // Blend mode pads the item and the footer, then centers the stack of label (when
                // shown), video and footer vertically.
                val margin = resources.getDimensionPixelSize(DimenRes.item_space)
                val extraMargin = resources.getDimensionPixelSize(DimenRes.item_space_more)
                setPadding(margin, extraMargin, margin, extraMargin)
                vastFooterLayout.setPadding(0, margin, 0, 0)
                val contentHeight = videoFrame.measuredHeight + vastFooterLayout.measuredHeight
                val verticalMargin = if (promotedLabel.visibility == View.GONE) (parentHeight - contentHeight) / 2 else (parentHeight - (contentHeight + promotedLabel.measuredHeight)) / 2
                var offset = verticalMargin + MarginViewGroup.layoutTop(promotedLabel, verticalMargin, 0, parentWidth, Gravity.CENTER_VERTICAL)
                offset += MarginViewGroup.layoutTop(videoFrame, offset, 0, parentWidth, Gravity.CENTER)
                MarginViewGroup.layoutTop(vastFooterLayout, offset, 0, parentWidth, Gravity.CENTER)
            }
        } else {
            // Promoted videos keep the label at the top. Vertical ones put the text near the
            // bottom, inset by item_space_extra, over a full video frame; landscape ones put the
            // video under the label and the text under the video.
            MarginViewGroup.layoutTop(promotedLabel, 0, parentLeft, parentRight, 0)
            if (isVertical) {
                MarginViewGroup.layoutBottom(videoText, parentHeight - resources.getDimensionPixelSize(DimenRes.item_space_extra), parentLeft, parentRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutTop(videoFrame, 0, 0, parentWidth, Gravity.CENTER)
            } else {
                MarginViewGroup.layoutTop(videoText, MarginViewGroup.getChildHeight(promotedLabel) + MarginViewGroup.getChildHeight(videoFrame), parentLeft, parentRight, Gravity.CENTER_VERTICAL)
                MarginViewGroup.layoutTop(videoFrame, promotedLabel.bottom, 0, parentWidth, Gravity.CENTER)
            }
        }
    }

    /**
     * Re-themes immediately, but applyBlendStyling runs only in onMeasure's size-change block, so
     * this must be called before the first measure to affect the VAST controls.
     */
    fun setBlend(isBlend: Boolean) {
        this.isBlend = isBlend
        applyTheme()
    }

    /**
     * isVastAd is set before applyTheme, bindText and createVerificationSession because all three
     * branch on it. Non-VAST items show the reason text or the sponsored string, while VAST items
     * hide the footer until playback reports a state.
     */
    override fun bind(sect: Section, item: FeedItem) {
        this.section = sect
        feedItem = item
        videoInfo = item.videoInfo
        isVastAd = feedItem?.vast != null
        applyTheme()
        val label = item.reason?.text
        if (isVastAd) {
            vastFooterLayout.visibility = View.INVISIBLE
        } else {
            if (label != null) {
                promotedLabel.text = label
            } else {
                promotedLabel.text = context.getString(StringResources.sponsored_title)
            }
        }
        bindText()
        createVerificationSession()
        videoView.setOnBufferingUpdateListener(bufferingUpdateListener)
        tag = item
    }

    /**
     * Prefers the VAST media file URI, then the poster's videoURL, and returns null when neither
     * exists.
     */
    private fun pickVideoUrl(video: MediaFile?): String? {
        return video?.uri ?: feedItem?.posterImage?.videoURL
    }

    /**
     * With a media file and no blend, the video is vertical if it is taller than wide or if its
     * height/width ratio is within 0.2 of the view's. For a 1080×1920 view (1.78), a 720×1280 file
     * (1.78) is vertical and a 1920×1080 file (0.56) is not. Without a file, videoInfo.vertical
     * decides, even in blend.
     */
    private fun isVerticalVideo(video: MediaFile?, width: Int, height: Int): Boolean {
        if (video != null) {
            if (!isBlend) {
                val aspectRatio = video.height.toFloat() / video.width
                if (aspectRatio > 1 || Math.abs(height.toFloat() / width - aspectRatio) < 0.2f) {
                    return true
                }
            }
        } else if (videoInfo?.vertical == true) {
            return true
        }
        return false
    }

    /**
     * Returns and tracks visibility only when the item is both visible and on the current page.
     */
    override fun onVisibilityChanged(isVisible: Boolean): Boolean {
        val isVisibleFull = isVisible && isCurrentPage
        viewabilityTracker.setVisible(isVisibleFull)

        if (wasVisible != isVisibleFull) {
            wasVisible = isVisibleFull
        }
        return isVisibleFull
    }

    /**
     * Loops are logged only while the player itself is visible, not the fallback image, as
     * loopCount + 1 followed by markLoopLogged. VAST watch time is logged when above 1. The view
     * timing passes the seen-ad count, or null when it is 0.
     */
    override fun reportPlaybackMetrics(maxProgress: Long) {
        videoInfo?.metric_values?.loops?.let {
            if (videoView.visibility == View.VISIBLE) {
                val loopCount = videoView.loopCount + 1L
                AdManager2.logAdMetricAt(videoInfo?.metric_values?.loops, loopCount, getItem()?.flintAd, false, null, false)
                videoView.markLoopLogged()
            }
        }

        if (isVastAd) {
            videoInfo?.metric_values?.playback_duration?.let {
                val watchedTime = videoView.totalWatchedTime
                if (watchedTime > 1L) {
                    AdManager2.logAdMetricAt(it, watchedTime, getItem()?.flintAd, false, null, false)
                }
            }
        }
        feedItem?.getAdMetricValues()?.let { adMetrics ->
            adMetrics.viewed?.let { viewed ->
                val count = loopCounter.get()
                val loops = if (count != 0) count else null
                AdManager2.logAdTiming(viewed, maxProgress, null, loops, false)
            }
        }

        disposable?.dispose()
        disposable = null
        // Non-VAST items get a fresh session so the next onVisible starts and records on a new
        // one.
        if (!isVastAd) {
            verificationSession?.finishSession()
            createVerificationSession()
        }
    }

    /**
     * VAST ads verify the video view and others the whole item. Without scripts, the existing
     * verificationSession is left as it is.
     */
    fun createVerificationSession() {
        getItem()?.flintAd?.vendor_verification_scripts?.let {
            verificationSession = VerificationSession.create(if (isVastAd) videoView else this, context, it)
        }
    }

    /**
     * Applies small or normal text sizes and padding to the video text, then measures it.
     */
    private fun applyTitleSizes(smallVideo: Boolean, parentWidthMeasureSpec: Int, availableHeight: Int) {
        // VAST items skip this, so videoText is never measured on that path.
        if (isVastAd == false) {
            var titleSize: Int
            var descriptionSize: Int
            var horizontalPadding: Int
            var verticalPadding: Int
            if (smallVideo) {
                titleSize = resources.getDimensionPixelSize(DimenRes.video_title_text_small)
                descriptionSize = resources.getDimensionPixelSize(DimenRes.video_description_title_small)
                horizontalPadding = resources.getDimensionPixelSize(DimenRes.video_horizontal_padding_small)
                verticalPadding = resources.getDimensionPixelSize(DimenRes.video_vertical_padding_small)
            } else {
                titleSize = resources.getDimensionPixelSize(DimenRes.video_title_text_normal)
                descriptionSize = resources.getDimensionPixelSize(DimenRes.video_description_title_normal)
                horizontalPadding = resources.getDimensionPixelSize(DimenRes.video_horizontal_padding_normal)
                verticalPadding = resources.getDimensionPixelSize(DimenRes.video_vertical_padding_normal)
            }

            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize.toFloat())
            description.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize.toFloat())
            callToActionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize.toFloat())
            videoText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            // UNSPECIFIED lets the text take its natural height; availableHeight is only the size
            // hint.
            measureChildWithMargins(videoText, parentWidthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.UNSPECIFIED))
        }
    }

    private fun applyBlendStyling() {
        // Applied only to blend landscape items, and never reverted here.
        if (isBlend && !isVertical) {
            vastCallToActionButton.setTextColor(AppUtils.getColor(context, ColorRes.gray_medium))
            vastCallToActionButton.setBackgroundResource(DrawableRes.button_grey_background_with_outline)
            vastLabel.setTextColor(AppUtils.getColor(context, ColorRes.gray_medium))
            captionTextView.setTextColor(AppUtils.getColor(context, ColorRes.text_black))
        }
    }

    private fun bindClickListeners() {
        // VAST items: a tap anywhere opens the full-screen player, the video reports progress for
        // tracking, and the play button resumes playback.
        if (isVastAd && videoUrl != null) {
            setOnClickListener {
                if (FlipboardManager.instance.networkManager.isNetworkAvailable) {
                    videoView.pause()
                    val totalDuration = videoView.getDuration()
                    // Within 500 ms of the end, or with an unknown duration, no resume point is
                    // kept. At 29700 ms of 30000 the item is near the end, so seekPosition becomes
                    // -1.
                    val isNearEnd = totalDuration - videoView.getCurrentPosition() < 500
                    seekPosition = if (totalDuration > 0 && !isNearEnd) videoView.getCurrentPosition() else -1
                    VideoLauncher.playWithTransition(activity(), this@VideoAdItemView, feedItem, videoUrl, videoInfo?.metric_values, isVertical, seekPosition, firedImpressions, section) { intent ->
                        intent?.extras?.let { extras ->
                            extras.getBooleanArray("video_fired_imp")?.let {
                                firedImpressions = it
                            }
                            // Bundle.getInt returns 0 when the key is missing, and the Prepared
                            // handler ignores 0.
                            seekPosition = extras.getInt("vast_seek_to")
                        }
                    }
                    AdMetricsTracker.trackTapToExpand(feedItem?.getAdMetricValues(), feedItem?.flintAd, verificationSession, getTrackingEvents(feedItem?.vast), false)
                } else {
                    Toast.makeText(context, StringResources.network_not_available, Toast.LENGTH_SHORT).show()
                }
            }

            // Each progress report goes to AdMetricsTracker with the shared firedImpressions. At
            // 100, showing the play button is posted to the main thread.
            videoView.setDurationCallback { progress ->
                AdMetricsTracker.trackVideoPosition(feedItem, progress, videoInfo?.metric_values, verificationSession, videoView.getDuration().toFloat(), context, getTrackingEvents(feedItem?.vast), firedImpressions, false, false)
                if (progress == 100) {
                    FlipboardManager.instance.postOnMainThread {
                        playButton.visibility = View.VISIBLE
                    }
                }
            }

            playButton.setOnClickListener {
                playButton.visibility = View.GONE
                videoView.play()
            }
        } else {
            // Promoted videos: tapping the video frame opens the ad video player, while taps on
            // the item or its text log a click and open the ad target.
            if (videoUrl != null) {
                videoFrame.setOnClickListener {
                    videoInfo?.let {
                        VideoLauncher.playAdVideo(context, it, section)
                    }
                    AdMetricsTracker.trackTapToExpand(feedItem?.getAdMetricValues(), feedItem?.flintAd, null, null, false)
                }
            }
            val setClickListener = View.OnClickListener {
                AdManager2.logAdClick(feedItem?.clickValue, feedItem?.clickTrackingUrls, feedItem?.flintAd, false)
                AdManager2.handleAdClick(activity(), section, feedItem?.flintAd, feedItem?.sourceURL)
            }
            setOnClickListener(setClickListener)
            videoText.setOnClickListener(setClickListener)
        }
    }

    private fun bindText() {
        feedItem?.let { item ->
            if (isVastAd) {
                // VAST videos play once. Null texts hide their views through setTextOrHide.
                videoView.setLooping(false)

                AppUtils.setTextOrHide(vastLabel, item.reason?.text)
                AppUtils.setTextOrHide(captionTextView, item.captionText)
                AppUtils.setTextOrHide(vastCallToActionButton, item.cta_text ?: item.callToActionText)

                vastCallToActionButton.setOnClickListener {
                    // Unlike tap-to-expand, this has no near-end check; only an unknown duration
                    // gives -1.
                    seekPosition = if (videoView.getDuration() <= 0) -1 else videoView.getCurrentPosition()
                    // Uses the VAST click-tracking and click-through URLs instead of the feed
                    // item's own.
                    AdManager2.logAdClick(feedItem?.clickValue, getClickTrackingUrls(feedItem?.vast), feedItem?.flintAd, false)
                    AdManager2.handleAdClick(activity(), section, feedItem?.flintAd, getClickThroughUrl(feedItem?.vast))
                }
            } else {
                title.text = item.title
                description.text = item.description
                val buttonText = item.cta_text ?: item.callToActionText
                AppUtils.setTextOrHide(callToActionView, buttonText)
            }
        }
    }

    /**
     * Loads the medium poster URL and hides the player and spinner. The controls are set per mode,
     * as in resetControlsVisibility.
     */
    private fun showFallbackImage() {
        ImageLoader.with(context).load(feedItem?.posterImage?.mediumURL).into(fallbackImage)
        fallbackImage.visibility = View.VISIBLE
        videoView.visibility = View.GONE
        progressBar.visibility = View.GONE
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    private fun resetControlsVisibility() {
        if (isVastAd) {
            vastFooterLayout.visibility = View.VISIBLE
            playButton.visibility = View.GONE
        } else {
            vastFooterLayout.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
        progressBar.visibility = View.GONE
    }

    private fun applyTheme() {
        val colors: Int
        val background: Int
        // Blend landscape items use fixed black-on-light colors. Otherwise the feed's color
        // strings go through Color.parseColor, which throws IllegalArgumentException on an
        // unparseable value, and the defaults are white on black.
        if (isBlend && !isVertical) {
            colors = AppUtils.getColor(context, ColorRes.text_black)
            background = AppUtils.getColor(context, ColorRes.background_light)
            title.typeface = FlipboardManager.instance.getTypeface("bold")
        } else {
            colors = feedItem?.textColor?.let { Color.parseColor(it) } ?: Color.WHITE
            background = feedItem?.backgroundColor?.let { Color.parseColor(it) } ?: Color.BLACK
            title.typeface = FlipboardManager.instance.defaultTypeface
        }
        title.setTextColor(colors)
        description.setTextColor(colors)
        callToActionView.setTextColor(colors)
        promotedLabel.setTextColor(colors)
        videoFrame.setBackgroundColor(background)
        videoView.setBackgroundColor(background)
        setBackgroundColor(background)
    }

    /**
     * Starts verification, with the impression recorded here only for non-VAST items. It then
     * resets the loop count and counts seen-ad emissions that are the same object (===) as this
     * item's flintAd.
     */
    override fun onVisible() {
        verificationSession?.start()
        if (!isVastAd) {
            verificationSession?.recordImpression()
        }
        loopCounter.set(0)
        disposable = AdManager2.getSeenAds().doOnNext { ad: Ad? ->
            if (ad === feedItem?.flintAd) {
                loopCounter.incrementAndGet()
            }
        }.subscribe()
    }
}
