/*
 * Wraps an MRAID ad view so it can sit in a feed like other item views. bind runs once: it takes
 * the item's dp size onto the inner MraidView, wires native features (browser, phone, SMS, video)
 * that each report a click before acting, and loads the item's script. onMeasure scales the ad
 * down to fit inside the padding and onLayout centres it, while 1x1 items fill the whole view with
 * no padding. For preembedded ads a verification session is created after load; logImpression
 * starts it and records the impression, and detaching finishes it once the ad's impression has
 * been logged.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import app.resources.R
import app.util.ScreenUtil
import app.util.getColorCompat
import app.util.tracking.ImpressionTrackable
import app.util.view.Activatable
import app.vast.VerificationSession
import flipboard.activities.BaseActivity
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import flipboard.util.ShareUtil
import flipboard.util.VisibilityHelper
import flipboard.util.activity
import kotlin.math.min

/**
 * A view that wraps a MRAID ad in order to provide a similar interface to ItemViews.
 */
class MraidAdItemView(context: Context) : MarginViewGroup(context), ItemContainer, ImpressionTrackable, VisibilityHelper.VisibilityListener, Activatable {

    /**
     * Top and bottom padding set in init; bind clears it for 1x1 ads.
     */
    private val itemSpaceOverflow by bindDimen(R.dimen.item_space_overflow)

    /**
     * Its layout params hold the ad's unscaled pixel size, set by bind and read back by onMeasure.
     */
    private val mraidView by bindView<MraidView>(R.id.mraid_container)
    private val visibilityHandler = VisibilityHelper(this)

    /**
     * Set only by bind with a non-null item; getItem, logImpression and onDetachedFromWindow read
     * it, so they need bind to have run first.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Size of the ad after scaling, written by onMeasure and used by onLayout to centre it.
     */
    private var measuredWidth = 0
    private var measuredHeight = 0

    private var lightBackground = false
    /**
     * Never reset, so later bind calls are ignored even with a different item.
     */
    private var bound = false

    var onMraidViewLoaded: (() -> Unit)? = null

    /**
     * Stays null unless the ad is preembedded and the posted creation has run, so start and
     * recordImpression are skipped until then.
     */
    private var impressionTracker: VerificationSession? = null

    private var isInlineSized: Boolean = false

    init {
        inflate(context, R.layout.item_mraid_ad, this)
        setPadding(0, itemSpaceOverflow, 0, itemSpaceOverflow)
    }

    override fun getItem(): FeedItem? = contentItem

    override fun onDetachedFromWindow() {
        val flintAd = contentItem.flintAd

        // Once the impression has been logged, the tracker is released when the view is detached.
        if (flintAd != null && flintAd.impressionLogged) {
            impressionTracker?.finishSession()
            impressionTracker = null
        }

        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // Width and height here exclude right and bottom padding. With r-l=1000, no horizontal
        // padding and measuredWidth=600, left = (1000-600)/2 = 200. With b-t=800, top and bottom
        // padding 20 and measuredHeight=300, height=780 and top = 20+(780-20-300)/2 = 250.
        val height = b - t - paddingBottom
        val width = r - l - paddingRight

        val left = paddingLeft + (width - paddingLeft - measuredWidth) / 2
        val top = paddingTop + (height - paddingTop - measuredHeight) / 2

        MarginViewGroup.layoutTop(mraidView, top, left, width, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        // 1x1 ads are not scaled and fill the whole view.
        if (isInlineSized) {
            measuredWidth = w
            measuredHeight = h
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
        } else {
            val maxW = w - paddingLeft - paddingRight
            val maxH = h - paddingTop - paddingBottom
            // Unscaled ad size in pixels, as set by bind.
            val mraidWidth = mraidView.layoutParams.width
            val mraidHeight = mraidView.layoutParams.height
            val scaleW = maxW / mraidWidth.toFloat()
            val scaleH = maxH / mraidHeight.toFloat()
            // Wide ads are scaled to the available width when that still leaves them within the
            // available height; otherwise they are scaled to the height. Ads are never scaled up.
            val scale = min(if (mraidWidth > mraidHeight && maxH > mraidHeight * scaleW) scaleW else scaleH, 1f)
            mraidView.scaleX = scale
            mraidView.scaleY = scale
            measuredWidth = (mraidWidth * scale).toInt()
            measuredHeight = (mraidHeight * scale).toInt()
            // Scaling pivots on the view's centre by default, so this shift moves the scaled
            // content back to the view's origin; for 1200 scaled to 1080 it is -60.
            mraidView.translationX = (measuredWidth - mraidWidth) / 2f
            mraidView.translationY = (measuredHeight - mraidHeight) / 2f
            // The inner view keeps its unscaled size; the scale only changes how it is drawn.
            mraidView.measure(
                MeasureSpec.makeMeasureSpec(mraidWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mraidHeight, MeasureSpec.EXACTLY))
        }
        // The container always takes the full size it is offered, whatever the ad's size.
        setMeasuredDimension(w, h)
    }

    fun setLightBackground(value: Boolean) {
        this.lightBackground = value
    }

    override fun logImpression() {
        val flintAd = contentItem.flintAd
        if (flintAd != null) {
            impressionTracker?.start()

            // The ad impression goes to AdManager2 only while impressionLogged is false, but the
            // tracker is started on every call.
            if (!flintAd.impressionLogged) {
                AdManager2.logImpression(flintAd.impressionValue, AdManager2.AdEvent.IMPRESSION, flintAd.impression_tracking_urls, false, flintAd, this)
                impressionTracker?.recordImpression()
            }
        }
    }

    /**
     * Pauses the MRAID view.
     */
    fun pauseMraid() {
        mraidView.pause()
    }

    override fun bind(section: Section?, item: FeedItem?) {
        if (bound) {
            return
        }
        if (item != null) {
            this.contentItem = item
            if (lightBackground) {
                setBackgroundColor(getColorCompat(context, R.color.paper_white))
            }

            val size = contentItem.size
            // Without a size the layout's own params stay and isInlineSized stays false.
            if (size != null) {
                isInlineSized = (size.width == 1 && size.height == 1)
                val params = mraidView.getLayoutParams()
                params.width = ScreenUtil.dpToPx(size.width.toFloat(), activity)
                params.height = ScreenUtil.dpToPx(size.height.toFloat(), activity)
            }

            // 1x1 ads are positioned at 0x0, so the padding is removed.
            if (isInlineSized) {
                setPadding(0, 0, 0, 0)
            }

            mraidView.setUserAgentFormatter(ShareUtil::buildUserAgent)
            mraidView.setSupportedFeatures(listOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
            // Each native-feature handler reports a click before acting on the URI.
            mraidView.setMraidNativeFeatureOpenBrowser() { uri ->
                reportClick()
                AdManager2.handleAdClick(activity, section, contentItem.flintAd, uri)
            }
            mraidView.setMraidNativeFeatureCallTel() { uri ->
                reportClick()
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uri)))
            }
            mraidView.setMraidNativeFeatureSendSms() { uri ->
                reportClick()
                activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(uri)))
            }

            mraidView.setMraidNativeFeaturePlayVideo() { uri ->
                reportClick()
                // A minimal video item built from the URI so it can open in a detail view.
                val videoItem = FeedItem()
                videoItem.id = uri
                videoItem.sourceURL = uri
                videoItem.type = "video"
                videoItem.dateCreated = System.currentTimeMillis()
                SocialActions.openDetail(videoItem, activity, "layout")
            }

            // One listener instance is shared by the expand and close callbacks, so the one
            // removed is the one added.
            val backPressedListener = object : BaseActivity.BackPressedListener {
                override fun onBackPressed(): Boolean {
                    mraidView.close()
                    return true
                }
            }

            mraidView.setMraidViewLoaded {
                // Preembedded ads get an impression tracker for their web view.
                contentItem.flintAd?.let { if (it.opensdk_preembedded) FlipboardManager.instance.postOnMainThread { impressionTracker = VerificationSession.create(mraidView.webView, context, emptyList()) } }
                onMraidViewLoaded?.let { it() }
            }

            mraidView.setMraidViewExpanded {
                AdManager2.logAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, false)
                // While the ad is expanded, back presses collapse it instead of reaching the activity.
                activity.addBackPressedListener(backPressedListener)
            }
            mraidView.setMraidViewClosed {
                AdManager2.logAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, false)
                // Back presses no longer need to be intercepted once the ad is collapsed.
                activity.removeBackPressedListener(backPressedListener)
            }
            // A missing script loads as an empty string, and a missing ad counts as not
            // preembedded.
            mraidView.load(contentItem.script ?: "", contentItem.flintAd?.opensdk_preembedded ?: false)
            bound = true
        }
    }

    /**
     * Passes visibility to the helper and returns it unchanged.
     */
    override fun onActiveChanged(isVisible: Boolean): Boolean {
        visibilityHandler.setVisible(isVisible)
        return isVisible
    }

    /**
     * Fixed answers: never expanded and no index is ever selected; time changes are ignored.
     */
    fun isExpanded(): Boolean = false
    fun onTimeChanged(time: Long) {}
    override fun getView(): MraidAdItemView = this
    fun isSelectedAt(index: Int): Boolean = false

    private fun reportClick() {
        AdManager2.logNativeClick(contentItem.clickValue, contentItem.clickTrackingUrls, contentItem.flintAd, contentItem.getDfpNativeCustomTemplateAd(), "celtraTag", false)
    }

    /**
     * Ignores its arguments; clicks are reported through reportClick from the MRAID callbacks.
     */
    fun setClickListener(contentItemPosition: Int, clickListener: View.OnClickListener?) {}

}
