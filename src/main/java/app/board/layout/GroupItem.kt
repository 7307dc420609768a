package app.board.layout

import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * A row that shows one item of the feed. [isInGroup]: an item of its group comes before it; [hasNextItem]: one
 * comes after it (no divider and no ad between them); [isFullPage]: it takes the whole height of the list.
 */
open class GroupItem<out T : ValidItem<FeedItem>>(
    viewType: AdItemType,
    val item: T,
    override val isInGroup: Boolean,
    val hasNextItem: Boolean,
    val isFullPage: Boolean = false
) : PackageItem(viewType, !hasNextItem, false, false), GroupMember
