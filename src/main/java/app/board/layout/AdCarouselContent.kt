package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/** A row that shows several items of the feed side by side. */
interface AdCarouselContent {
    val items: List<ValidItem<FeedItem>>
}
