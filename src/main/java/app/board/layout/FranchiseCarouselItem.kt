/*
 * Carries a franchise's item list for a carousel, plus an optional title and text taken from the
 * franchise's customizations.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem

class FranchiseCarouselItem(franchiseItem: FranchiseItem<FeedItem>, items: List<ValidItem<FeedItem>>) : PackageItem(FeedItemTypes.FeedItemKind.AdItemType.FRANCHISE_CAROUSEL, false, true, true), AdCarouselContent {

    override val items: List<ValidItem<FeedItem>> = items
    val title: String?
    val text: String?

    init {
        // Both values stay null when the customizer or its customizations are absent.
        title = franchiseItem.core.legacyItem.customizer?.customizations?.title
        text = franchiseItem.core.legacyItem.customizer?.customizations?.text
    }
}
