/*
 * Wraps a video content item as a group package item, choosing its row type from the requested
 * size. The size-to-type mapping runs in the constructor call, before the display fields are read
 * from the item. The images, title, quality and author fields are copied once, when the item is
 * built.
 */
package app.board.layout

import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType
import app.util.nullIfBlank
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class VideoPackageItem(
        item: VideoItem<FeedItem>,
        size: ValidItem.Size,
        isInGroup: Boolean,
        isOpaque: Boolean
) :
        GroupItem<VideoItem<FeedItem>>(ViewTypeMapper.mapSizeToViewType(size), item, isInGroup, isOpaque, false) {

    companion object ViewTypeMapper {

        /**
         * Undefined is replaced by the default size first. Small maps to the small video type, and
         * Medium, Large and FullPage all map to medium. The throw is reached only if the default
         * size is itself Undefined.
         */
        private fun mapSizeToViewType(size: ValidItem.Size): AdItemType {
            val resolvedSize = when (size) {
                ValidItem.Size.Undefined -> DefaultSize.get()
                else -> size
            }
            return when (resolvedSize) {
                ValidItem.Size.Small -> AdItemType.ITEM_VIDEO_SMALL
                ValidItem.Size.Medium -> AdItemType.ITEM_VIDEO_MEDIUM
                ValidItem.Size.Large -> AdItemType.ITEM_VIDEO_MEDIUM
                ValidItem.Size.FullPage -> AdItemType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }

    // Images flagged as no-crop are left out
    val images: List<ValidImage>? = item.image?.takeUnless(ValidImage::noCrop)?.let { listOf(it) }
    val title = item.title
    /**
     * Only the exact value "high" counts as high quality.
     */
    val isHighQuality: Boolean = item.contentQuality == "high"
    val authorSectionLink = item.authorSectionLink
    /**
     * Blank titles fall back too; for example, a link titled "" with domain "example.org" gives
     * "example.org", and null if both are blank.
     */
    val authorName = authorSectionLink?.title?.nullIfBlank() ?: item.sourceDomain?.nullIfBlank()
}
