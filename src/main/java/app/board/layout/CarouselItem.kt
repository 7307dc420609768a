package app.board.layout

/** The cover row of a home carousel page: its first three items, one large and two small. */
class CarouselItem(val items: List<ItemSummary>) :
    PackageItem(FeedItemTypes.FeedItemKind.AdItemType.ITEM_HOME_CAROUSEL_COVER, true, false, false)
