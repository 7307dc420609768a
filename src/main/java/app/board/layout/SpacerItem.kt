package app.board.layout

/** The blank row that ends a feed once all of it is loaded. */
class SpacerItem : PackageItem(FeedItemTypes.FeedItemKind.AdItemType.DIVIDER, true, false, false)
