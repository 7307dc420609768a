/*
 * Extension helpers over package items: sizing a content item, visiting the content items a
 * package holds, flattening packages into legacy feed items, and counting content items. Each one
 * dispatches on the package's concrete kind and silently skips kinds it does not handle.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.util.FullPageLayoutHelper

// Resolves an undefined size to full page when the item fits, otherwise to the default size
fun ValidItem<FeedItem>.sizeFor(image: ValidImage?, size: ValidItem.Size, width: Int, height: Int): ValidItem.Size {
    // Only Undefined is resolved; for example, Medium comes back as Medium without any full-page
    // check.
    return when (size) {
        ValidItem.Size.Undefined -> {
            if (FullPageLayoutHelper.canUseFullPage(this, image, width, height)) {
                ValidItem.Size.FullPage
            } else {
                DefaultSize.get()
            }
        }
        else -> size
    }
}

/**
 * Carousels run the action once per item and group items run it once; any other kind runs it zero
 * times.
 */
fun PackageItem.forEachContentItem(action: (ValidItem<FeedItem>) -> Unit) {
    return when {
        this is AdCarouselContent -> {
            for (packageItem in items) action(packageItem)
        }
        this is GroupItem<*> ->
            action(this.item)
        else -> {
        }
    }
}

/**
 * Keeps the order of the packages and of the items inside each carousel, and skips unhandled
 * kinds.
 */
fun Collection<PackageItem>.toFeedItems(): List<FeedItem> {
    val feedItems = mutableListOf<FeedItem>()
    for (packageItem in this) {
        when (packageItem) {
            is AdCarouselContent -> feedItems += packageItem.items.map { it.legacyItem }
            is GroupItem<*> -> feedItems += packageItem.item.legacyItem
            is AbstractCoverItem -> feedItems += packageItem.coverItem.legacyItem
            is FranchiseCarouselItem -> feedItems += packageItem.items.map { it.legacyItem }
            else -> {}
        }
    }
    return feedItems
}

/**
 * Example: a carousel of 3 items plus one group item gives 4.
 */
fun Collection<PackageItem>.countAllItems(): Int {
    return sumBy { it.countItems() }
}

/**
 * Only carousels and group items are counted here; every other kind adds 0.
 */
fun PackageItem.countItems(): Int {
    return when (this) {
        is AdCarouselContent -> items.size
        is GroupItem<*> -> 1
        else -> 0
    }
}
