/*
 * Shows an MRAID ad inside a padded view group and wires the ad's native actions (browser, phone,
 * SMS, video) to click logging and app navigation. setAd stores the feed item, sizes the inner
 * view from the item's dp size and registers every callback; after one successful call, later
 * calls are ignored. onMeasure derives a scale from the inner view's layout size and stores the
 * scaled size, and onLayout reads that size to center the child. Impression, view-time and
 * verification-session reporting come from trackImpression and the visibility-helper callbacks,
 * and both need setAd to have run first.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.ScreenUtil
import app.toolbox.view.ImpressionTrackingView
import app.vast.VerificationSession
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.mraid.MraidView
import flipboard.service.AdManager2
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.util.ActivityUtils
import flipboard.util.SocialActions
import flipboard.util.ShareUtil
import flipboard.util.VisibilityHelper

/**
 * A view that shows an MRAID ad.
 */
class HomescreenMraidAdView(context: Context, private val maxHeight: Int?)
    : MarginViewGroup(context), ImpressionTrackingView, VisibilityHelper.VisibilityListener {

    private val mraidView: MraidView by ViewBindings.bindView(this, ResourceIds.homescreen_mraid_ad_container)
    private val visibilityHelper = VisibilityHelper(this)
    /**
     * Set only by setAd, so trackImpression or onViewTimeElapsed before a successful setAd throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem

    /**
     * Scaled child size from the last onMeasure, used by onLayout to center the child.
     */
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    /**
     * Makes setAd one-shot; it is set only after load, so a null item does not block a later real
     * one.
     */
    private var adSet: Boolean = false
    var onMraidViewLoaded: (() -> Unit)? = null

    lateinit var adManager: AdManager

    /**
     * Created on load only for preembedded ads, and finished and cleared once view time elapses.
     */
    private var adSession: VerificationSession? = null

    // Some assets are 1px X 1px
    private var fixedSize = false

    init {
        View.inflate(context, LayoutRes.homescreen_mraid_ad_item, this)
        layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val paddingVertical = resources.getDimensionPixelSize(DimenRes.spacing_20)
        val paddingHorizontal = resources.getDimensionPixelSize(DimenRes.spacing_32)
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
    }

    private fun trackClick() {
        AdManager2.logNativeClick(
                contentItem.clickValue,
                contentItem.clickTrackingUrls,
                contentItem.flintAd, contentItem.getDfpNativeCustomTemplateAd(),
                "celtraTag", true
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddedLeft = paddingLeft
        val paddedTop = paddingTop
        val paddedBottom = bottom - top - paddingBottom
        val paddedRight = right - left - paddingRight
        // Centers within the padded box, e.g. paddedLeft 32, paddedRight 1048, measuredWidth 600
        // gives childLeft 32 + (1016 - 600) / 2 = 240.
        val childLeft = paddedLeft + (paddedRight - paddedLeft - measuredWidth) / 2
        val childTop = paddedTop + (paddedBottom - paddedTop - measuredHeight) / 2
        MarginViewGroup.layoutTop(mraidView, childTop, childLeft, paddedRight, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Don't keep the max height for static ads.  Static ads are 1x1 and are manipulated separately
        val maxHeightInternal = if (maxHeight != null && !fixedSize) {
            // The maxHeight cap replaces the parent's height spec, so the ad is fitted to at most
            // that height.
            View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        val totalWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = View.MeasureSpec.getSize(maxHeightInternal)
        var desiredHeight = totalHeight

        if (fixedSize) {
            measuredWidth = totalWidth
            measuredHeight = totalHeight
            mraidView.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY))
        } else {
            val maxWidth = totalWidth - paddingLeft - paddingRight
            val roomHeight = totalHeight - paddingTop - paddingBottom
            val naturalWidth = mraidView.layoutParams.width
            val naturalHeight = mraidView.layoutParams.height
            // Fits to width when height is unconstrained, or when a wide asset scaled to full
            // width still fits; otherwise fits to height. E.g. natural 300x250, maxWidth 1000,
            // roomHeight 500: width-fitted height is 833, which exceeds 500, so the scale is 500 /
            // 250 = 2.0, then capped to 1.0.
            val scale = if (View.MeasureSpec.getMode(maxHeightInternal) == View.MeasureSpec.UNSPECIFIED
                    || naturalWidth > naturalHeight && roomHeight > naturalHeight * (maxWidth / naturalWidth.toFloat())
            ) {
                maxWidth / naturalWidth.toFloat()
            } else {
                roomHeight / naturalHeight.toFloat()
            }
            val maxScale = 1.0f
            // The cap means the ad is only ever shrunk, never enlarged past its natural size.
            val cappedScaled = Math.min(maxScale, scale)

            mraidView.scaleX = cappedScaled
            mraidView.scaleY = cappedScaled
            measuredWidth = (naturalWidth * cappedScaled).toInt()
            measuredHeight = (naturalHeight * cappedScaled).toInt()
            // The child keeps its natural size, and scaling pivots on its center by default, so
            // this shift moves the shrunk content to the box's top-left corner. E.g. natural 300
            // at scale 0.5 gives measured 150 and a translation of -75.
            mraidView.translationX = (measuredWidth - naturalWidth) / 2f
            mraidView.translationY = (measuredHeight - naturalHeight) / 2f
            // The child is measured at its natural size so the ad lays out at its intended
            // dimensions; only the scale shrinks it visually.
            mraidView.measure(View.MeasureSpec.makeMeasureSpec(naturalWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(naturalHeight, View.MeasureSpec.EXACTLY))
            // Only the scaled branch shrinks the height; in the fixed-size branch it stays the
            // spec's full size.
            desiredHeight = paddingTop + measuredHeight + paddingBottom
        }

        setMeasuredDimension(totalWidth, desiredHeight)
    }

    fun setAd(contentItem: FeedItem?) {
        if (adSet) {
            return // Ignore further loads
        } else if (contentItem == null) {
            return
        }

        this.contentItem = contentItem

        // Some MRAID ads have a fixed size
        contentItem.size?.let {
            // Calculate the new pixel widths
            fixedSize = it.width == 1 && it.height == 1
            mraidView.layoutParams.apply {
                // The item's size is in dp and is converted to pixels for the child's layout
                // params.
                width = ScreenUtil.dpToPx(it.width.toFloat(), ActivityUtils.getActivity(this@HomescreenMraidAdView))
                height = ScreenUtil.dpToPx(it.height.toFloat(), ActivityUtils.getActivity(this@HomescreenMraidAdView))
            }
        }

        // If the item has no size, fixedSize keeps its previous value and the padding stays.
        if (fixedSize) {
            // Don't use any padding for single pixel assets
            setPadding(0, 0, 0, 0)
        }

        mraidView.setUserAgentFormatter(ShareUtil::buildUserAgent)
        mraidView.setSupportedFeatures(setOf(MraidView.Feature.TEL, MraidView.Feature.SMS))
        // Each native handler logs the click before acting on the URL.
        mraidView.setMraidNativeFeatureOpenBrowser { url ->
            trackClick()
            AdManager2.handleAdClick(ActivityUtils.getActivity(this), null, contentItem.flintAd, url)
        }
        mraidView.setMraidNativeFeatureCallTel { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            ActivityUtils.getActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeatureSendSms { url ->
            trackClick()
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            ActivityUtils.getActivity(this).startActivity(intent)
        }
        mraidView.setMraidNativeFeaturePlayVideo { url ->
            trackClick()
            // The video player opens a synthetic video item keyed by the URL.
            val item = FeedItem()
            item.id = url
            item.sourceURL = url
            item.type = "video"
            item.dateCreated = System.currentTimeMillis()
            SocialActions.openDetail(item, ActivityUtils.getActivity(this), "layout")
        }

        // Closes the expanded ad and consumes the back press. The same instance is added on expand
        // and removed on close, so it must not be recreated between the two.
        val backPressedListener = object : BaseActivity.BackPressedListener {
            override fun onBackPressed(): Boolean {
                mraidView.close()
                return true
            }
        }

        mraidView.setMraidViewLoaded {
            contentItem.flintAd?.let {
                if (it.opensdk_preembedded ?: false) {
                    // The session is created in a posted runnable, so it stays null until that
                    // runs, and an earlier impression is not recorded on it.
                    FlipboardManager.instance.postOnMainThread {
                        adSession = VerificationSession.create(mraidView.webView, context, emptyList()).also { session -> session.start() }
                    }
                }
            }
            onMraidViewLoaded?.invoke()
        }
        mraidView.setMraidViewExpanded {
            AdManager2.logAdMetric(contentItem.metricValues?.tap_to_expand, contentItem.flintAd, true, true)
            ActivityUtils.getActivity(this).addBackPressedListener(backPressedListener)
        }
        mraidView.setMraidViewClosed {
            AdManager2.logAdMetric(contentItem.metricValues?.collapse, contentItem.flintAd, true, true)
            ActivityUtils.getActivity(this).removeBackPressedListener(backPressedListener)
        }

        val preembedded = contentItem.flintAd?.opensdk_preembedded ?: false
        // A missing script loads as an empty string.
        mraidView.load(contentItem.script ?: "", preembedded)
        adSet = true
    }

    override fun trackImpression() {
        // Without a verification session, only the ad-manager impression below is logged.
        adSession?.recordImpression()
        contentItem.flintAd?.let {
            AdManager2.logImpression(it.impressionValue, AdManager2.AdEvent.IMPRESSION, it.impression_tracking_urls, true, it, this)
        }
    }

    fun pauseAd() {
        mraidView.pause()
    }

    override fun onVisibilityChanged(visible: Boolean): Boolean {
        // Visibility goes to the helper, which was created with this view as its listener.
        visibilityHelper.setVisible(visible)
        return visible
    }

    override fun onViewTimeElapsed(viewTimeMs: Long) {
        contentItem.getAdMetricValues()?.viewed?.let {
            AdManager2.logAdTiming(it, viewTimeMs, null, null, true)
        }
        // Ending the session after the first view-time report means later impressions skip
        // verification.
        adSession?.finishSession()
        adSession = null
    }
}
