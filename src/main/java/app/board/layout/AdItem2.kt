package app.board.layout

import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType

/** A row that shows an ad ([adHolder]); [drift]: how many items later than the ad asked for it was placed. */
open class AdItem2<T>(viewType: AdItemType, val adHolder: T, val isFullPage: Boolean = false, isAdSafe: Boolean = false) :
    PackageItem(viewType, isAdSafe, false, false) {
    var drift = 0
}
