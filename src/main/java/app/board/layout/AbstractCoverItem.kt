package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.util.TextFormatting

/**
 * A [FeedRow] that wraps a [SectionCoverItem]
 */
abstract class AbstractCoverItem(viewType: FeedItemTypes.FeedItemKind.AdItemType, val coverItem: SectionCoverItem<FeedItem>) : FeedRow(viewType, false, false, false, null), ContentMarker {
    val image = coverItem.image
    val attribution = coverItem.imageAttribution ?: coverItem.image?.attribution
                    ?: coverItem.image?.originalURL?.let(TextFormatting::extractDomain)
    val title = coverItem.title
    val description = coverItem.description
    val authorSectionLink = coverItem.authorSectionLink
    val authorImage = coverItem.authorImage
}
