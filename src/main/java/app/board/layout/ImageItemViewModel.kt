/*
 * View model for an image in a package group. The view type and full-page flag come from a size
 * resolved by the item for the given width and height.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class ImageItemViewModel(
    item: ImageItem<FeedItem>,
    size: ValidItem.Size,
    hasPreviousItem: Boolean,
    hasNextItem: Boolean,
    width: Int, height: Int,
    val image: ValidImage = item.image,
    resolvedSize: ValidItem.Size = item.sizeFor(image, size, width, height),
) : GroupItem<ImageItem<FeedItem>>(
    ImageItemViewModel.toViewType(resolvedSize),
    item, hasPreviousItem, hasNextItem, resolvedSize == ValidItem.Size.FullPage
) {

    val title: String? = item.title
    val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    val authorDisplayName = item.authorDisplayName
    val sourceDomain = item.sourceDomain

    companion object ImageItemFactory {
        /**
         * Small, Medium and Large all map to ITEM_IMAGE and FullPage maps to ITEM_IMAGE_FULL_PAGE.
         * For example, Medium gives ITEM_IMAGE; any other size throws IllegalStateException.
         */
        fun toViewType(size: ValidItem.Size): FeedItemTypes.FeedItemKind.AdItemType {
            return when (size) {
                ValidItem.Size.Small, ValidItem.Size.Medium, ValidItem.Size.Large -> FeedItemTypes.FeedItemKind.AdItemType.ITEM_IMAGE
                ValidItem.Size.FullPage -> FeedItemTypes.FeedItemKind.AdItemType.ITEM_IMAGE_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
