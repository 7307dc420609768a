/*
 * Binds image package items into a feed row. The factory picks a compact or full-page layout from
 * the view type and builds the holder. The constructor finds the views, creates the media and
 * detail binders, and wires click listeners once. Each later bind swaps in a new view model and
 * refreshes both binders, the image, the title and the subtitle.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.board.layout.SectionFeedController.SectionActionListener as ActionHandler
import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType
import app.resources.R
import app.util.nullIfBlank
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.ImageItem
import flipboard.service.Section
import flipboard.util.ImageLoader

internal class ImageItemViewHolder private constructor(
    section: Section,
    itemView: View,
    fullPage: Boolean,
    actionHandler: ActionHandler
) : SectionItemHolder(itemView) {

    /**
     * Set on every bind and read by both click listeners, so a click before the first bind fails
     * as uninitialized.
     */
    private lateinit var imageItem: ImageItemViewModel

    private val mediaView: FLMediaView
    private val titleView: TextView
    private val subtitleView: TextView

    private val mediaItemBinder: MediaItemBinder
    private val detailBinder: ItemDetailBinder

    init {
        mediaView = itemView.findViewById(R.id.package_item_image_image)
        titleView = itemView.findViewById(R.id.package_item_image_title)
        subtitleView = itemView.findViewById(R.id.package_item_image_subtitle)
        mediaItemBinder = MediaItemBinder(itemView, actionHandler, showThumbnails = true, fullPage)
        detailBinder = ItemDetailBinder(section, itemView, actionHandler, fullPage)

        // The listeners read the current view model when clicked, so they stay valid after the
        // holder is rebound to another item.
        itemView.setOnClickListener { actionHandler.onItemClicked(imageItem.item, itemView) }
        // Does nothing when the item has no author section link.
        subtitleView.setOnClickListener { imageItem.authorSectionLink?.let(actionHandler::onLinkClicked) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Only image view models are accepted; any other package item fails this cast.
        imageItem = packageItem as ImageItemViewModel

        mediaItemBinder.bind(imageItem, section)

        // The detail binder works on the underlying legacy feed item rather than the view model.
        val item = (imageItem.item as ImageItem).legacyItem
        detailBinder.bind(item, imageItem.isInGroup)

        // Holders are rebound to other items, so the old image is cleared before the new one
        // loads.
        mediaView.clear()
        val imageLoader = ImageLoader.with(itemView.context)
        imageLoader.load(imageItem.image).into(mediaView)
        titleView.setTextOrHide(imageItem.title)
        // A blank author name falls back to the source domain; for example, an author name of "  "
        // with domain "example.org" shows "example.org".
        subtitleView.setTextOrHide(imageItem.authorDisplayName?.nullIfBlank() ?: imageItem.sourceDomain)
    }

    companion object ViewHolderFactory {

        /**
         * Any view type other than the two image types throws IllegalArgumentException.
         */
        fun create(section: Section, viewType: AdItemType, parent: ViewGroup, actionHandler: ActionHandler): ImageItemViewHolder {
            val layout = when(viewType) {
                AdItemType.ITEM_IMAGE -> R.layout.package_item_image
                AdItemType.ITEM_IMAGE_FULL_PAGE -> R.layout.package_item_image_full_page
                else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${ImageItemViewHolder::class.java.simpleName}!")
            }
            // The parent only supplies layout params; the view is not attached to it here.
            val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
            // Full-page mode is on only for ITEM_IMAGE_FULL_PAGE.
            return ImageItemViewHolder(section, view, fullPage = viewType == AdItemType.ITEM_IMAGE_FULL_PAGE, actionHandler)
        }
    }
}
