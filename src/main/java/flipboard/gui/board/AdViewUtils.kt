package flipboard.gui.board

import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.section.item.AdItemView2
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.Ad
import flipboard.service.AdManager2

fun AdManager2.AdHolder.destroyAdWebView() {
    when (val adWebView = view) {
        is HomescreenMraidAdView -> adWebView.pauseAd()
        is AdItemView2 -> adWebView.destroyAd()
        is MraidAdItemView -> {
            ad.item?.getDfpNativeCustomTemplateAd()?.destroy()
            adWebView.pauseMraid()
        }
        else -> {
            ad.item?.getDfpUnifiedNativeAd()?.destroy()
            ad.item?.getDfpNativeCustomTemplateAd()?.destroy()
        }
    }
}

fun Ad.isBrandSafetySupportedAdtype(): Boolean {
    val feedItem = item?.refersTo ?: item

    // Don't apply brand safety features for unknown type group
    if (feedItem != null && !isDfpMediationAd) {
        // Don't apply for housead fallback
        val brandSafetyAd = if (ad_type != "no-ad") {
            if (feedItem.getDfpNativeCustomTemplateAd() != null) {
                // Apply feature if has valid flag
                feedItem.isBrandSafetyAd
            } else {
                feedItem.isNativeAdx || feedItem.isMraidFullBleed || feedItem.isMraidAdx
            }
        } else {
            false
        }
        return brandSafetyAd
    }

    // Return false for unknown type group
    return false
}
