/*
 * Sealed base for feed package items, holding the view type plus ad-safety, collapse and expand
 * flags.
 */
package app.board.layout

import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType

sealed class PackageItem(
        val viewType: AdItemType,
        val isAdSafe: Boolean,
        val isCollapsible: Boolean,
        val isExpandable: Boolean
)
