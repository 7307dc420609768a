package flipboard.service

import flipboard.model.FeedItem

/** The items a flipped feed lays out on its pages: those feeds can show ([FeedItemFactory.isDisplayable]) and magazine covers. */
object FeedItemFilter {
    fun isValid(item: FeedItem): Boolean = FeedItemFactory.isDisplayable(item) || item.isSectionCover
}
