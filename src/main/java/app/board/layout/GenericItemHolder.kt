package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType
import app.board.layout.SectionFeedController.SectionActionListener
import app.resources.R
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The row of a post, status, section link or video in the package feed: image, title, excerpt, publisher and the
 * action bar. The view type sets the image's size: none (small), wide (medium), tall (large) or the whole page.
 */
class GenericItemHolder(
    parent: ViewGroup,
    section: Section,
    private val viewType: AdItemType,
    private val actionHandler: SectionActionListener,
    private val pageHeight: Int
) : SectionItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_generic, parent, false)) {
    private val imageContainer: View = itemView.findViewById(R.id.package_item_generic_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_item_generic_image_background)
    private val titleView: TextView = itemView.findViewById(R.id.package_item_generic_title)
    private val excerptView: TextView = itemView.findViewById(R.id.package_item_generic_excerpt)
    private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_generic_publisher_avatar)
    private val publisherName: TextView = itemView.findViewById(R.id.package_item_generic_publisher_name)
    private val fullPage = viewType == AdItemType.ITEM_POST_FULL_PAGE
    private val mediaItemBinder = MediaItemBinder(itemView, actionHandler, true, fullPage)
    private val detailBinder = ItemDetailBinder(section, itemView, actionHandler, fullPage)
    private lateinit var summary: ItemSummary

    init {
        itemView.setOnClickListener { actionHandler.onItemClicked(summary.item, itemView) }
        publisherName.setOnClickListener { summary.authorSectionLink?.let { actionHandler.onLinkClicked(it) } }
        if (fullPage) itemView.layoutParams.height = pageHeight
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        @Suppress("UNCHECKED_CAST")
        val row = packageItem as GroupItem<ValidItem<FeedItem>>
        summary = ItemSummary(row.item)
        val width = (itemView.parent as? View)?.width?.takeIf { it > 0 } ?: itemView.resources.displayMetrics.widthPixels
        val imageHeight = when (viewType) {
            AdItemType.ITEM_POST_FULL_PAGE -> pageHeight * 2 / 3
            AdItemType.ITEM_POST_LARGE -> width * 3 / 4
            AdItemType.ITEM_POST_SMALL, AdItemType.ITEM_STATUS_SMALL, AdItemType.ITEM_STATUS_SECTION -> 0
            else -> width * 9 / 16
        }
        val image = summary.image
        imageContainer.visibility = if (image != null && imageHeight > 0) View.VISIBLE else View.GONE
        if (image != null && imageHeight > 0) {
            imageContainer.layoutParams.height = imageHeight
            this.image.clear()
            ImageLoader.with(itemView.context).load(image).into(this.image)
        }
        titleView.setTextOrHide(summary.title)
        excerptView.setTextOrHide((row.item as? PostItem<FeedItem>)?.excerpt)
        publisherName.setTextOrHide(summary.authorName)
        val avatar = summary.authorSectionLink?.image ?: summary.authorImage
        publisherAvatar.visibility = if (avatar != null) View.VISIBLE else View.GONE
        if (avatar != null) ImageLoader.with(itemView.context).circle().load(avatar).into(publisherAvatar)
        mediaItemBinder.bind(row, section)
        detailBinder.bind(row.item.legacyItem, row.isInGroup)
    }
}
