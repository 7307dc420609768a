package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/** The "see more" row under a group of items that links to a section of its own. */
class PackageItemRow(val franchiseItem: FranchiseItem<FeedItem>) :
    PackageItem(FeedItemTypes.FeedItemKind.AdItemType.SEE_MORE, true, false, false)
