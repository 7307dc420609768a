/*
 * Wraps an ad holder as a feed row. When the ad's item is marked MRAID full bleed, the row gets
 * the full-page MRAID view type and the full-page flag.
 */
package app.board.layout

import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType
import flipboard.service.AdManager2

class AdItem(adHolder: AdManager2.AdHolder) : AdItem2<AdManager2.AdHolder>(AdItemFactory.resolveViewType(adHolder), adHolder, AdItemFactory.isFullPage(adHolder)) {
    companion object AdItemFactory {
        fun resolveViewType(adHolder: AdManager2.AdHolder): AdItemType {
            return if (isFullPage(adHolder)) {
                AdItemType.AD_MRAID_FULL_PAGE
            } else {
                AdItemType.AD_MRAID
            }
        }

        fun isFullPage(adHolder: AdManager2.AdHolder): Boolean {
            // A missing item counts as not full page.
            return adHolder.ad.item?.isMraidFullBleed == true
        }
    }
}
