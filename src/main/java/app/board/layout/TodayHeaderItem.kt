/*
 * Header row for the Today feed that holds the cover's title and description. It is expandable but
 * neither collapsible nor ad-safe.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class TodayHeaderItem(sectionCoverItem: SectionCoverItem<FeedItem>) : PackageItem(
  FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_TODAY,
  isAdSafe = false,
  isCollapsible = false,
  isExpandable = true
) {
  val title = sectionCoverItem.title
  val description = sectionCoverItem.description
}
