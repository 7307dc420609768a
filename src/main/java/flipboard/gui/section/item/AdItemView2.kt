/*
 * Shows a Google publisher ad as a feed item: bind adds the caller-supplied publisherAdView once,
 * with vertical spacing, and onMeasure and onLayout size it and centre it. Its size is the ad's
 * own dp size, or for full-bleed MRAID items the size the parent offers, which is then pushed back
 * to the ad as its AdSize. setViewable pauses or resumes the ad and passes user visibility to the
 * VisibilityTracker. Impressions and page-leave timing are logged through AdManager2.
 * publisherAdView must be assigned before bind, measure, layout or setViewable run.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdView

import app.resources.DimenRes
import app.util.ScreenUtil
import app.util.ads.AdStuff

import flipboard.gui.MarginViewGroup
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.util.VisibilityTracker

class AdItemView2 @JvmOverloads constructor(
    context: Context
) : MarginViewGroup(context), ItemContainer, AdStuff, VisibilityTracker.VisibilityListener
{
    // Reading this before it is assigned throws UninitializedPropertyAccessException.
    lateinit var publisherAdView: PublisherAdView
    private val viewabilityTracker: VisibilityTracker = VisibilityTracker(this)
    // Copied from the item in bind; when true, onMeasure uses the parent's measure spec sizes
    // instead of the ad's dp size.
    var fullBleed: Boolean = false
    // When true at attach time, the view is set to GONE until setViewable(true) makes it VISIBLE
    // again.
    var flipping: Boolean = false
    // Passed through to every AdManager2 logging call made here.
    var fromBriefing: Boolean = false

    // Only set by a bind with a non-null item; trackImpression, getItem and onPageLeave throw
    // before that.
    private lateinit var feedItem:FeedItem

    // Last ad size in pixels; starting at 0 means the first measure normally counts as a size
    // change.
    private var measuredWidth:Int = 0
    private var measuredHeight:Int = 0
    // Stops the same ad view from being added as a child a second time.
    private var bound:Boolean = false

    override fun bind(
        section: Section?,
        feedItem: FeedItem?
    ) {
        // Any later bind is ignored, even one with a different item.
        if (bound) {
            return
        }
        // A null item leaves bound false, so a later call can still bind.
        if (feedItem != null) {
            this.feedItem = feedItem
            fullBleed = feedItem.isMraidFullBleed
            val spacing = resources.getDimensionPixelSize(DimenRes.spacing_10)
            val adHeight = ScreenUtil.dpToPx(publisherAdView.adSize.height.toFloat(), context)
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                adHeight
            )
            // Only top and bottom get spacing_10; the left and right margins keep their existing
            // values.
            params.setMargins(params.leftMargin, spacing, params.rightMargin, spacing)
            publisherAdView.layoutParams = params
            addView(publisherAdView)
            bound = true
        }
    }

    // Logs nothing when the item carries no flintAd.
    override fun trackImpression() {
        feedItem.flintAd?.let { flintAd ->
            AdManager2.logImpression(flintAd.impressionValue, AdManager2.AdEvent.IMPRESSION,
                flintAd.impression_tracking_urls, fromBriefing, flintAd, null)
        }
    }

    fun destroyAd() {
        publisherAdView.destroy()
    }

    override fun getView(): AdItemView2 {
        return this
    }

    fun setClickListener(actionId: Int, listener: OnClickListener?) {
        // no-op
    }

    fun setImageTopMargin(topMargin: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun onAttachedToWindow() {
        if (flipping) {
            // hide while flipping
            visibility = View.GONE
        }
        super.onAttachedToWindow()
    }

    // Centres the ad in the padded area: with paddingTop 0, a content height of 900 and a child
    // 500 high, the top is 0 + (900 - 500) / 2 = 200.
    override fun onLayout(b: Boolean, i: Int, i1: Int, i2: Int, i3: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = i2 - i - paddingRight
        val contentBottom = i3 - i1 - paddingBottom
        val contentWidth = contentRight - contentLeft
        val contentHeight = contentBottom - contentTop
        MarginViewGroup.layoutTop(
            publisherAdView,
            contentTop + (contentHeight - MarginViewGroup.getChildHeight(publisherAdView)) / 2,
            (contentWidth - MarginViewGroup.getChildWidth(publisherAdView)) / 2,
            contentRight,
            Gravity.START
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width =
            if (fullBleed) MeasureSpec.getSize(widthMeasureSpec) else ScreenUtil.dpToPx(
                publisherAdView.adSize.width.toFloat(),
                context
            )
        val height =
            if (fullBleed) MeasureSpec.getSize(heightMeasureSpec) else ScreenUtil.dpToPx(
                publisherAdView.adSize.height.toFloat(),
                context
            )

        // setAdSizes is only called when the size really changes, so repeated passes at one size
        // leave the ad alone; the pixel size is turned back into dp for AdSize.
        if (width != measuredWidth || height != measuredHeight) {
            measuredWidth = width
            measuredHeight = height
            if (fullBleed) {
                publisherAdView.setAdSizes(
                    AdSize(
                        ScreenUtil.pxToDp(measuredWidth, context),
                        ScreenUtil.pxToDp(measuredHeight, context)
                    )
                )
            }
        }

        publisherAdView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )
        // This local shadows the field. Under UNSPECIFIED the view wraps the ad plus padding;
        // otherwise it takes the given height. The width is always the spec size.
        val measuredHeight: Int =
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                paddingTop + MarginViewGroup.getChildHeight(publisherAdView) + paddingBottom
            } else {
                MeasureSpec.getSize(heightMeasureSpec)
            }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    fun isFullBleed(): Boolean {
        return fullBleed
    }

    // Showing also clears a GONE set while flipping; hiding only pauses and leaves visibility as
    // it is. The argument is returned unchanged.
    fun setViewable(visible: Boolean): Boolean {
        viewabilityTracker.setUserVisible(visible)
        if (visible) {
            visibility = View.VISIBLE
            publisherAdView.resume()
        } else {
            publisherAdView.pause()
        }
        return visible
    }

    // The elapsed value is logged only when the item has a viewed ad metric.
    override fun onPageLeave(i: Long) {
        feedItem.getAdMetricValues()?.viewed?.let {
            AdManager2.logAdTiming(it, i, null, null, fromBriefing)
        }
    }

}
