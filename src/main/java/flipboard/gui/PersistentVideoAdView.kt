/*
 * Shows a video ad with a progress bar, caption, label and call-to-action, and animates these
 * children between an expanded card and a collapsed floating row as a drag progress from 0 to 1 is
 * applied. onMeasure sizes the video at 16:9 and derives collapseDistance; onLayout uses it to
 * place the dismiss button and caches the translations and label scale that setDragProgress
 * multiplies by the progress. bindAd must run before dismissal, playback callbacks or display
 * events, since they read the lateinit fields it sets. Playback percentages from the VideoPlayer
 * callbacks drive the progress bar and AdMetricsTracker, and reaching 100 dismisses the floating
 * view.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.resources.ThemeAttrs
import app.resources.DimenRes
import app.resources.ResourceIds
import app.util.display.Displayable
import app.util.getColorCompat
import app.util.normalize
import app.util.setTextOrHide
import app.vast.VerificationSession
import app.vast.getMediaFiles
import app.vast.pickWidestMp4
import app.vast.getTrackingEvents
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.board.AdMetricsTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.VisibilityTracker
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Video ad view that collapses into a floating layout according to its drag progress.
 */
class PersistentVideoAdView(context: Context, layout: Int) :
    MarginViewGroup(context),
    Displayable,
    Floater<PersistentVideoAdView>,
    VisibilityTracker.VisibilityListener {

    /** The view that will be animated */
    override fun getView() = this

    /**
     * Receives the flint ad's position when the user taps dismiss or playback reaches 100 percent.
     */
    internal var floaterDismissListener: IndexListener? = null

    /**
     * Gap kept above the collapsed video and below the collapsed progress bar and CTA; it enters
     * both minHeight and the cached translations.
     */
    private val spacing = resources.getDimensionPixelSize(DimenRes.spacing_16)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the layout must
     * be inflated here, before the findViewById properties below run, or they would find no
     * children.
     */
    init {
        LayoutInflater.from(context).inflate(layout, this)
        val verticalPadding = resources.getDimensionPixelSize(DimenRes.spacing_12)
        setPadding(0, verticalPadding, 0, verticalPadding)
        setBackgroundColor(getColorCompat(context, ThemeAttrs.backgroundDefault))
    }

    private val videoView = findViewById<PlayerView>(ResourceIds.persistent_video_ad_video_player_view)
    private val playButton = findViewById<View>(ResourceIds.persistent_video_ad_video_play_button)
    private val loadingIndicator = findViewById<View>(ResourceIds.persistent_video_ad_video_loading_indicator)

    /**
     * Owns playback for the player view, loading indicator and play button; bindAd clears it and
     * binds the new URL with playerListener.
     */
    internal val videoController = VideoPlayer(videoView, loadingIndicator, playButton)

    private val videoContainer = findViewById<FrameLayout>(ResourceIds.persistent_video_ad_video_container)
    private val progressBar = findViewById<FLProgressBar>(ResourceIds.persistent_video_ad_progress)
    private val captionView = findViewById<TextView>(ResourceIds.persistent_video_ad_caption)
    private val labelView = findViewById<TextView>(ResourceIds.persistent_video_ad_label)
    private val ctaView = findViewById<TextView>(ResourceIds.persistent_video_ad_cta)
    private val dismissView = findViewById<View>(ResourceIds.persistent_video_ad_dismiss)

    internal lateinit var section: Section
    internal lateinit var adItem: FeedItem
    internal lateinit var videoUrl: String
    internal lateinit var adManager: AdManager
    /**
     * Comes from adManager.checkFiredImpressions(ad) and is passed to AdMetricsTracker on every
     * new playback percentage.
     */
    internal lateinit var firedQuartileMetrics: BooleanArray
    /**
     * Non-null only when, at bind time, the ad had vendor verification scripts and its impression
     * was not yet logged; onPageLeave finishes and clears it.
     */
    internal var impressionSession: VerificationSession? = null

    private var collapseDistance = 0
    private var autoPlay = false
    /**
     * Last playback percentage (0 to 100) seen by playerListener, not the drag progress;
     * setDragProgress's parameter shadows this name.
     */
    private var progress = 0f
    private var containerTranslation = 0f
    private var progressTranslation = 0f
    private var labelTranslationX = 0f
    private var labelTranslationY = 0f
    private var labelScale = 1f
    private var ctaTranslation = 0f
    /**
     * Last drag progress applied, so setDragProgress does no work when called again with the same
     * value.
     */
    private var lastTransition = 0f

    override fun getCollapseDistance() = collapseDistance

    init {
        videoContainer.setOnClickListener(ExpandClickListener(videoContainer, this))
        ctaView.setOnClickListener(CtaClickListener(ctaView, this))

        // The dismiss button starts hidden because setDragProgress only fades it in over the last
        // tenth of the drag.
        dismissView.visibility = View.INVISIBLE
        dismissView.alpha = 0f
        dismissView.setOnClickListener {
            // The position is reported only when a flint ad exists; the floating view is dismissed
            // either way.
            val flintAd = adItem.flintAd
            if (flintAd != null) {
                val position = flintAd.position
                floaterDismissListener?.onIndexChanged(position)
            }
            adManager.dismissFloatingView()

            // Log the progress at which the dismissal occurred
            val analytics = FlipboardManager.instance.analytics
            val bundle = Bundle()
            // The bar holds the playback percentage set in onProgress, so the logged value is
            // truncated, e.g. 42.7 logs as 42.
            bundle.putInt("progress", progressBar.progress.toInt())
            analytics.logEvent("persistent_video_ad_dismissed", bundle)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val containerMargins = videoContainer.layoutParams as MarginLayoutParams
        // Example: width 1080, the zero horizontal padding set in init, margins 16 and 16 give
        // 1048; 1048 / (16/9) = 589.5, which roundToInt makes 590.
        val videoWidth = width - paddingLeft - paddingRight - containerMargins.run { leftMargin + rightMargin }
        val videoHeight = (videoWidth / (16f / 9f)).roundToInt()

        videoContainer.measure(
            MeasureSpec.makeMeasureSpec(videoWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(videoHeight, MeasureSpec.EXACTLY)
        )

        // Calculate up to the max height of the aligned Label and CTA text
        var totalHeight = getChildHeight(videoContainer)
        measureChildWithMargins(progressBar, widthMeasureSpec, heightMeasureSpec)
        totalHeight += getChildHeight(progressBar)
        measureChildWithMargins(captionView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += getChildHeight(captionView)
        measureChildWithMargins(ctaView, widthMeasureSpec, heightMeasureSpec)
        // The CTA's width is passed as already used, so the label is measured to fit beside it in
        // the shared bottom row.
        measureChildWithMargins(labelView, widthMeasureSpec, getChildWidth(ctaView), heightMeasureSpec, 0)
        totalHeight += max(getChildHeight(ctaView), getChildHeight(labelView))
        // Measured but not added to the height, because the dismiss button is placed inside the
        // collapsed row rather than below the content.
        measureChildWithMargins(dismissView, widthMeasureSpec, heightMeasureSpec)
        totalHeight += paddingTop + paddingBottom

        // use the min height to define fully collapsed state
        val minHeight = spacing + (videoContainer.measuredHeight * 0.5f).toInt() + progressBar.measuredHeight + spacing

        // Example: spacing 48, video 590 (half is 295), progress bar 12 give minHeight 403; with
        // totalHeight 900 the collapsed content occupies the bottom 403 pixels, starting at
        // collapseDistance 497.
        collapseDistance = totalHeight - minHeight

        // Top-left pivots make scaling shrink the video toward its top-left corner, so
        // containerTranslation alone decides where its top edge lands.
        videoContainer.pivotX = 0f
        videoContainer.pivotY = 0f
        // The label scales about the vertical middle of its right edge, keeping that edge on the
        // dismiss button after translation.
        labelView.pivotX = labelView.width.toFloat()
        labelView.pivotY = labelView.height / 2f
        progressBar.pivotX = 0f

        setMeasuredDimension(width, totalHeight)
    }

    @SuppressLint("RtlHardcoded")
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val start = paddingLeft
        // Right bound in this view's own coordinates, since children are laid out relative to it.
        val end = right - left - paddingRight
        var cursorY = paddingTop

        // Lay out the standard layout: video, caption, and button text
        cursorY += layoutTop(videoContainer, cursorY, start, end, Gravity.CENTER_HORIZONTAL)
        cursorY += layoutTop(progressBar, cursorY, start, end, Gravity.CENTER_HORIZONTAL)
        cursorY += layoutTop(captionView, cursorY, start, end, Gravity.LEFT)

        val labelHeight = getChildHeight(labelView)
        val ctaHeight = getChildHeight(ctaView)
        val bottomRowHeight = max(labelHeight, ctaHeight)
        // Label and CTA are each centred vertically within the taller of the two.
        layoutTop(labelView, cursorY + (bottomRowHeight - labelHeight) / 2, start, end, Gravity.LEFT)
        layoutTop(ctaView, cursorY + (bottomRowHeight - ctaHeight) / 2, start, end, Gravity.RIGHT)

        // Lay out the dismiss button on the right of the collapsed row
        val bottomY = collapseDistance
        val dismissRowHeight = max(labelView.getHeight(), dismissView.getHeight())
        // The dismiss button is centred in a row starting at collapseDistance, the top of the
        // collapsed area computed in onMeasure.
        layoutTop(dismissView, bottomY + (dismissRowHeight - dismissView.height) / 2, start, end, Gravity.RIGHT)

        // Cache transition translations
        val viewHeight = bottom - top
        // Moves the video's top to spacing + collapseDistance; at half scale its bottom then meets
        // the top of the translated progress bar, matching the minHeight sum.
        containerTranslation = (spacing + bottomY - videoContainer.top).toFloat()
        // Moves the progress bar's bottom to one spacing above the view's bottom.
        progressTranslation = (viewHeight - spacing - progressBar.bottom).toFloat()
        // Shifts the label so its right edge meets the dismiss button's left edge.
        labelTranslationX = dismissView.left - labelView.right.toFloat()
        labelTranslationY =
            bottomY + (dismissRowHeight - labelView.height) / 2 - labelView.top.toFloat()
        // Room left for the label beside the half-width video and dismiss button, minus one
        // spacing on each side.
        val widestPossibleWidth = dismissView.left - left - videoContainer.width * 0.5f - spacing * 2
        // Example: 300 pixels of room for a 400-pixel label gives a scale of 0.75; a label that
        // fits keeps scale 1.
        labelScale = if (widestPossibleWidth >= labelView.width) {
            1f
        } else {
            widestPossibleWidth / labelView.width
        }
        // Moves the CTA's bottom to one spacing above the view's bottom.
        ctaTranslation = (viewHeight - spacing - ctaView.bottom).toFloat()
    }

    override fun setOnFloaterDismissListener(listener: IndexListener) {
        floaterDismissListener = listener
    }

    override fun setDragProgress(progress: Float) {
        if (lastTransition == progress) {
            return
        }

        lastTransition = progress

        // Children shrink linearly from full size at progress 0 to half size at progress 1.
        val factor = 1f - progress * 0.5f

        // Interpolate the fade values
        val fadeOut = 1f - progress.coerceAtMost(0.1f).normalize(0f, 0.1f)
        val fadeIn = progress.coerceAtLeast(0.9f).normalize(0.9f, 1f)
        // fish follows fadeOut up to 0.1 (the first branch wins at exactly 0.1), fadeIn from 0.9,
        // and is 0 in between or outside 0..1.
        val fish = when {
            progress in 0f..0.1f -> fadeOut
            progress in 0.9f..1f -> fadeIn
            else -> 0f
        }

        videoContainer.scaleX = factor
        videoContainer.scaleY = factor
        videoContainer.translationY = containerTranslation * progress

        progressBar.scaleX = factor
        progressBar.translationY = progressTranslation * progress

        // GONE views are left alone, so a caption hidden by bindAd stays hidden; a fully faded
        // caption becomes INVISIBLE and stops receiving touches.
        if (captionView.visibility != View.GONE) {
            captionView.alpha = fadeOut
            captionView.visibility = if (fadeOut == 0f) View.INVISIBLE else View.VISIBLE
        }

        if (labelView.visibility != View.GONE) {
            // The label snaps to its collapsed position at the halfway point, where fish is 0 and
            // the label is transparent, so the jump is not seen.
            labelView.translationX = if (progress <= 0.5f) 0f else labelTranslationX
            labelView.translationY = if (progress <= 0.5f) 0f else labelTranslationY
            labelView.scaleX = if (progress <= 0.5f) 1f else labelScale
            labelView.scaleY = if (progress <= 0.5f) 1f else labelScale
            labelView.alpha = fish
        }

        if (ctaView.visibility != View.GONE) {
            ctaView.translationY = progress * ctaTranslation
            ctaView.alpha = fish
            ctaView.visibility = if (fish == 0f) View.INVISIBLE else View.VISIBLE
        }

        dismissView.alpha = fadeIn
        dismissView.visibility = if (fadeIn == 0f) View.INVISIBLE else View.VISIBLE
    }

    private val playerListener = object : VideoPlayer.PlaybackCallbacks {
        override fun onProgress(percentDone: Float, currentMillis: Long) {
            // Repeated percentages are ignored so the bar, dismissal and metrics update once per
            // new value.
            if (progress != percentDone) {
                progress = percentDone
                // The bar update and completion dismissal are posted to this view's message queue,
                // while metrics are tracked at once.
                post {
                    progressBar.progress = percentDone
                    if (percentDone == 100f) {
                        // notify the dismiss listener and dismiss the floater once playback completes
                        adItem.flintAd?.run {
                            floaterDismissListener?.onIndexChanged(position)
                        }
                        adManager.dismissFloatingView()
                    }
                }
                AdMetricsTracker.trackVideoPosition(
                    adItem,
                    percentDone.toInt(),
                    adItem.videoInfo?.metric_values,
                    impressionSession,
                    currentMillis.toFloat(),
                    context,
                    getTrackingEvents(adItem.vast),
                    firedQuartileMetrics,
                    false,
                    adManager.fromBriefing,
                    isPersistentWithExposureMetricAd = autoPlay
                )
            }
        }

        override fun onPlayingChanged(isPlaying: Boolean) {}

        override fun onBufferingComplete() {
            impressionSession?.setBuffered(true)
        }

        // Logs only when the ad has a playback_duration metric and bufferingTimeout exceeds 1.
        override fun onSessionEnd(bufferingTimeout: Long, percentDone: Int) {
            adItem.videoInfo?.metric_values?.run {
                playback_duration?.let { safePlaybackDuration ->
                    if (bufferingTimeout > 1) {
                        AdManager2.logAdMetricAt(safePlaybackDuration, bufferingTimeout, adItem.flintAd, false, false, adManager.fromBriefing)
                    }
                }
            }
        }
    }

    fun bindAd(
        adManager: AdManager,
        section: Section,
        ad: Ad,
        autoPlay: Boolean = false
    ) {
        // Clearing first detaches the previous video; resetting progress keeps the new ad's first
        // report from matching the old value and being skipped.
        videoController.clear()
        progress = 0f

        ad.item?.let { item ->
            adItem = item
            this.section = section
            this.adManager = adManager
            // Without an MP4 media file bindAd returns here, before binding the player or setting
            // caption and CTA.
            val videoUrl = pickWidestMp4(getMediaFiles(item.vast))?.uri ?: return

            this.videoUrl = videoUrl
            videoController.bind(videoUrl, playerListener)

            this.autoPlay = autoPlay
            // Fetched per bind so quartile state belongs to the current ad.
            firedQuartileMetrics = adManager.checkFiredImpressions(ad)

            val vendorScripts = item.flintAd?.vendor_verification_scripts
            // A verification session is created and started only for ads with vendor scripts whose
            // impression has not been logged; otherwise the field is set to null.
            impressionSession = if (vendorScripts != null &&
                item.flintAd?.impressionLogged == false) {
                VerificationSession.create(
                    videoView,
                    context,
                    vendorScripts
                ).also { it.start() }
            } else {
                null
            }

            captionView.setTextOrHide(item.captionText)

            // Prefer cta_text, falling back to callToActionText
            ctaView.setTextOrHide(adItem.cta_text ?: adItem.callToActionText)
        }
    }

    private val visibilityTracker = VisibilityTracker(this)

    override fun onPageLeave(viewDuration: Long) {
        // Timing is logged only when the ad has a viewed metric value.
        adItem.getAdMetricValues()?.viewed?.let { safeViewed ->
            AdManager2.logAdTiming(safeViewed, viewDuration, null, null, adManager.fromBriefing)
        }
        // Finishing and clearing the session means later callbacks skip it until bindAd creates a
        // new one.
        impressionSession?.finishSession()
        impressionSession = null
    }

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        // Playback follows visibility, and the same flag is forwarded to the tracker.
        videoController.setActive(visible)
        visibilityTracker.setUserVisible(visible)
        return visible
    }

    override fun onDisplayed() {
        adItem.flintAd?.run {
            // The impression URLs fire only while impressionLogged is false, but an existing
            // verification session records an impression on every display.
            if (!impressionLogged) {
                adManager.logAdClick(this, impression_tracking_urls, AdManager2.AdEvent.IMPRESSION)
            }
            impressionSession?.recordImpression()
        }
    }
}
