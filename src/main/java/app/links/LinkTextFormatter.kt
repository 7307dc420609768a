package app.links

import flipboard.model.FeedItem
import flipboard.model.PostItem

/** The text a link to a story goes by: its title and its site. */
object LinkTextFormatter {
    fun format(item: PostItem<FeedItem>): String = listOfNotNull(item.title, item.sourceDomain).joinToString(" - ")
}
