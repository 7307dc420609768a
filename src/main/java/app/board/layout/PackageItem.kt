package app.board.layout

sealed class PackageItem(
        val viewType: AdItemType,
        val isInGroup: Boolean,
        val isCollapsible: Boolean,
        val isExpandable: Boolean
)
