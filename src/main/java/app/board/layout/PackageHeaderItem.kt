/*
 * Cover row for a package feed header, with flags that choose whether the cover and the title are
 * shown.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class PackageHeaderItem(
  coverItem: SectionCoverItem<FeedItem>,
  val isShowCover: Boolean,
  val isShowTitle: Boolean
) : AbstractCoverItem(FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_PACKAGE, coverItem)
