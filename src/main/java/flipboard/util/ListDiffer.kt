package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/** The items of a feed that its pages don't show yet. */
object ListDiffer {
    fun difference(items: Sequence<FeedItem>, groups: List<Group>): Sequence<FeedItem> {
        val grouped = groups.flatMapTo(HashSet()) { it.items }
        return items.filter { it !in grouped }
    }
}
