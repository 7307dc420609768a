/*
 * Data-free topic header row that implements ContentMarker.
 */
package app.board.layout

class TopicHeaderItem : PackageItem(
  FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_TOPIC,
  isAdSafe = false,
  isCollapsible = false,
  isExpandable = false
), ContentMarker
