package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.ValidItem

class HiddenItem(
  val originalItem: ItemRow<ValidItem<FeedItem>>,
  val messageResId: Int
) : FeedRow(
  FeedItemTypes.FeedItemKind.AdItemType.HIDDEN_ITEM,
  originalItem.isAdSafe,
  originalItem.isCollapsible,
  originalItem.isExpandable
), GroupMember, Selectable {
  override val isInGroup = originalItem.isInGroup
  override var isChecked = false
}
