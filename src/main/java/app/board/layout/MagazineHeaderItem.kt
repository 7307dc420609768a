package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

/** The header of a magazine's feed: its cover image (unless [isImageHidden]), title, description and authors. */
class MagazineHeaderItem(coverItem: SectionCoverItem<FeedItem>, val isImageHidden: Boolean) :
    AbstractCoverItem(FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_MAGAZINE, coverItem)
