/*
 * Exposes the image, attribution, title, description and author fields of a wrapped section cover
 * item as feed row properties.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.util.getDomain

/**
 * A [FeedRow] that wraps a [SectionCoverItem]
 */
abstract class AbstractCoverItem(viewType: FeedItemTypes.FeedItemKind.AdItemType, val coverItem: SectionCoverItem<FeedItem>) : PackageItem(viewType, false, false, false), ContentMarker {
    val image = coverItem.image
    /**
     * First non-null value wins: the cover's attribution, then the image's own attribution, then
     * the domain of the image's original URL. It stays null if none of these exist.
     */
    val attribution = coverItem.imageAttribution ?: coverItem.image?.attribution
                    ?: coverItem.image?.originalUrl?.let(String::getDomain)
    val title = coverItem.title
    val description = coverItem.description
    val authorSectionLink = coverItem.authorSectionLink
    val authorImage = coverItem.authorImage
}
