/*
 * Marks the community feed header as a content package item that cannot be collapsed, expanded or
 * shown with ads.
 */
package app.board.layout

import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType

class CommunityHeaderPackageItem: PackageItem(
        viewType = AdItemType.FEED_HEADER_COMMUNITY,
        isAdSafe = false,
        isCollapsible = false,
        isExpandable = false), ContentMarker
