package flipboard.gui.section.item

import flipboard.model.FeedItem

/** A view that shows one feed item on a section page (the item views of this package). */
interface ItemContainer : SectionItemView {
    companion object {
        /** Whether [item] has an image that the user may save. */
        @JvmStatic
        fun canSaveImage(item: FeedItem): Boolean = item.getAvailableImage()?.let { it.canSaveImage && it.isValid() } ?: false
    }
}
