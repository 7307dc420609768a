/*
 * Builds and binds feed rows that show an ad item, optionally wrapped in a unified native ad view.
 * The private constructor forces creation through create, which builds the ad view, pads the view
 * that becomes the row root, and hands both views to the holder. bind then loads the ad's item,
 * reports a view, and routes tap and session callbacks to the listener.
 */
package app.board.layout

import android.view.ViewGroup
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import app.resources.DimenRes
import app.resources.LayoutRes
import flipboard.gui.section.item.FeedItemAdView
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * The row's root view is nativeAdView when present, otherwise adItemView.
 */
class NativeAdHolder private constructor(
    private val adItemView: FeedItemAdView,
    private val nativeAdView: UnifiedNativeAdView?,
    private val adEventHandler: SectionFeedController.AdActionListener
) : SectionItemHolder(nativeAdView ?: adItemView) {

    override fun bind(packageItem: PackageItem, section: Section) {
        val adHolder = (packageItem as AdItem2<AdManager2.AdHolder>).adHolder
        val ad = adHolder.ad
        // An ad without an item leaves the row unbound and reports nothing.
        val feedItem = ad.item ?: return
        val ref = feedItem.refersTo
        if (ref != null) {
            nativeAdView?.setNativeAd(feedItem.getDfpUnifiedNativeAd())
            adEventHandler.onAdViewed(ad, itemView)
            adItemView.setItem(feedItem)
            // A tap listener is attached only when there is no native wrapper and the item is not
            // a custom template ad.
            if (nativeAdView == null && !ref.isDfpCustomTemplateAd()) {
                adItemView.setOnClickListener { adEventHandler.onAdTapped(ad) }
            }
            adItemView.onSessionBegun = { adEventHandler.onAdShown(ad) }
            adItemView.onSessionEnded = { adEventHandler.onAdDismissed(ad) }
        }
    }

    companion object NativeAdHolderFactory {
        fun create(
            parent: ViewGroup,
            adEventHandler: SectionFeedController.AdActionListener,
            useNativeAdView: Boolean,
            width: Int?
        ): NativeAdHolder {
            val horizontalPadding = parent.context.resources.getDimensionPixelSize(DimenRes.spacing_16)
            val verticalPadding = parent.context.resources.getDimensionPixelSize(DimenRes.spacing_12)
            val adItemView = FeedItemAdView.create(
                parent.context,
                LayoutRes.constructed_native_ad_item_ngl, true, fixedHeight = width
            )
            // Exactly one branch pads, so padding sits on whichever view is the row root. With
            // useNativeAdView true, the wrapper is padded and the inner view is not.
            if (!useNativeAdView) {
                adItemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding)
            }
            val unifiedAdView = if (useNativeAdView) adItemView.wrapInNativeAdView().apply {
                setPadding(horizontalPadding, verticalPadding, horizontalPadding, horizontalPadding)
            } else null
            return NativeAdHolder(adItemView, unifiedAdView, adEventHandler)
        }
    }
}
