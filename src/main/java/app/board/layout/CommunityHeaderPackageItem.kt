package app.board.layout

class CommunityHeaderPackageItem: PackageItem(
        viewType = AdItemType.FEED_HEADER_COMMUNITY,
        isInGroup = false,
        isCollapsible = false,
        isExpandable = false), ContentMarker
