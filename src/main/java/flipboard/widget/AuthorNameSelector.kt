/*
 * Maps a feed item to its primary item's trimmed author display name.
 */
package flipboard.widget

import flipboard.model.FeedItem

object AuthorNameSelector : (FeedItem) -> String? {
    override fun invoke(it: FeedItem): String? {
        return it.getPrimaryItem().authorDisplayName?.trim()
    }
}
