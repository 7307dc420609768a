/*
 * Profile header package item, with all three flags false and marked ContentMarker.
 */
package app.board.layout

class ProfileHeaderItem : PackageItem(FeedItemTypes.FeedItemKind.AdItemType.FEED_HEADER_PROFILE, false, false, false),
    ContentMarker
