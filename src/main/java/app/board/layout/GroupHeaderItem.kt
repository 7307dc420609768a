/*
 * Group header row that copies the franchise's title, description and section link once, at
 * construction. It keeps the franchise for opt-out clicks and is collapsible, not expandable and
 * not ad-safe.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class GroupHeaderItem(
  franchiseItem: FranchiseItem<FeedItem>,
  val isCommissionDisclaimer: Boolean
) : PackageItem(
  FeedItemTypes.FeedItemKind.AdItemType.GROUP_HEADER,
  isAdSafe = false,
  isCollapsible = true,
  isExpandable = false
) {
  val title = franchiseItem.title
  val description = franchiseItem.description
  val link = franchiseItem.sectionLink
  val franchise = franchiseItem
}
