/*
 * Placeholder that stands in for a grouped feed item. It copies that item's ad-safe, collapse and
 * expand flags and its group membership, carries a message resource, and starts unchecked.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.ValidItem

class HiddenItem(
  val originalItem: GroupItem<ValidItem<FeedItem>>,
  val messageResId: Int
) : PackageItem(
  FeedItemTypes.FeedItemKind.AdItemType.HIDDEN_ITEM,
  originalItem.isAdSafe,
  originalItem.isCollapsible,
  originalItem.isExpandable
), GroupMember, Selectable {
  override val isInGroup = originalItem.isInGroup
  override var isChecked = false
}
