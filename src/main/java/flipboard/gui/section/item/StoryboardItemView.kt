/*
 * Builds a storyboard card: the layout is inflated into this ConstraintLayout and every child view
 * is looked up once at construction. bind stores the item and fills in the section tile image,
 * title, author avatar, linked byline, article count, description and action bar, then makes the
 * author area open the author's section. The helper methods read the stored item, so they only
 * work after bind has set it. One ValidSectionLink is built per bind and shared by the byline and
 * the click handler. Each helper sets visibility both ways, so the same view can be bound again.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import app.util.AppUtils
import app.util.StringFormatter

import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AuthorLinkBuilder
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import flipboard.util.toLinkifiedText

class StoryboardItemView(context: Context) : ConstraintLayout(context), ItemContainer {
    /**
     * With this as the root, the inflated views are attached here and the returned View is this
     * view, so the lookups below search the inflated tree.
     */
    private val storyboardItemLayout = View.inflate(context, app.resources.LayoutRes.storyboard_item, this) as View
    /**
     * Property initializers run in declaration order, so these lookups happen after the inflation
     * above.
     */
    private val itemImage =  findViewById<FLMediaView>(app.resources.ResourceIds.storyboard_item_image)
    private val itemTitle =  findViewById<TextView>(app.resources.ResourceIds.storyboard_item_title)
    private val itemDescription =  findViewById<TextView>(app.resources.ResourceIds.storyboard_item_description)
    private val actionBar =  findViewById<ItemActionBar>(app.resources.ResourceIds.storyboard_item_action_bar)
    /**
     * The avatar, name and count views are looked up inside this container rather than the whole
     * card.
     */
    private val authorDetailContainer = storyboardItemLayout.findViewById<View>(app.resources.ResourceIds.storyboard_item_publisher_detail_container)
    private val authorAvatar = authorDetailContainer.findViewById<FLMediaView>(app.resources.ResourceIds.storyboard_item_publisher_avatar)
    private val authorName = authorDetailContainer.findViewById<TextView>(app.resources.ResourceIds.storyboard_item_publisher_name)
    private val articlesCount = authorDetailContainer.findViewById<TextView>(app.resources.ResourceIds.storyboard_item_articles_count)

    /**
     * getItem and the update helpers throw if called before a successful bind.
     */
    private lateinit var item:FeedItem

    override fun bind(section: Section?, feedItem: FeedItem?) {
        // Returning early leaves whatever an earlier bind showed in place.
        if (section == null || feedItem == null) {
            return
        }
        item = feedItem

        val validSectionLink = AuthorLinkBuilder.toValidSectionLink(feedItem)

        // item is already assigned here, which the helpers depend on.
        updateItemImage()
        itemTitle.text = feedItem.title

        updateAuthorAvatar()
        setupAuthorByline(validSectionLink)
        updateArticlesCount()

        AppUtils.setTextOrHide(itemDescription, feedItem.description)

        actionBar.bind(section, feedItem)
        setupAuthorDetailClickListener(validSectionLink)
    }

    private fun updateArticlesCount() {
        // Without a section nothing changes, so the count keeps its earlier text and visibility.
        item.section?.let { itemSection ->
            val articleCount = itemSection.itemCount

            // A count of zero or less hides the view; a count of 12 is formatted into the
            // storyboard_item_articles_count string.
            if (articleCount > 0) {
                val articleCountText = StringFormatter.format(
                    context.getString(app.resources.StringResources.storyboard_item_articles_count),
                    articleCount
                )
                articlesCount.setTextColor(
                    ContextCompat.getColor(
                        context,
                        app.resources.ColorRes.black
                    )
                )
                AppUtils.setTextOrHide(articlesCount, articleCountText)
            } else {
                articlesCount.visibility = View.GONE
            }
        }
    }

    private fun updateItemImage() {
        // A null tile image hides the image; otherwise it is shown again, in case an earlier bind
        // hid it, and loaded.
        val sectionTileImage = item.section?.tileImage

        if (sectionTileImage == null) {
            itemImage.visibility = View.GONE
        } else {
            itemImage.visibility = View.VISIBLE
            ImageLoader.with(context).load(sectionTileImage).into(itemImage)
        }
    }

    private fun setupAuthorByline(validSectionLink: ValidSectionLink) {
        val authorDisplayName = item.authorDisplayName
        // A null or blank name hides the byline; otherwise the formatted byline is linkified with
        // the single author link in black.
        if (!authorDisplayName.isNullOrBlank()) {
            val authorText = StringFormatter.format(
                context.getString(app.resources.StringResources.storyboard_item_by_line),
                item.authorDisplayName
            )
            val authorLinks = listOf(validSectionLink)
            val textFormattingAuthorByline = authorText.toLinkifiedText(
                authorLinks,
                AppUtils.getColor(
                    context,
                    app.resources.ColorRes.black
                ), null, false, null
            )
            authorName.setTextColor(AppUtils.getColor(context, app.resources.ColorRes.black))
            AppUtils.setTextOrHide(authorName, textFormattingAuthorByline)
        } else {
            authorName.visibility = View.GONE
        }
    }

    private fun setupAuthorDetailClickListener(validSectionLink: ValidSectionLink) {
        // Each bind replaces the previous listener; each click builds a new launcher from this
        // bind's link.
        authorDetailContainer.setOnClickListener {
            val sectionLauncher = SectionLauncher.of(validSectionLink)
            sectionLauncher.launch(
                context,
                "sectionLink"
            )
        }
    }

    private fun updateAuthorAvatar() {
        val authorImage = item.authorImage
        // A missing image hides the avatar; otherwise it loads with avatar_default as the
        // placeholder.
        if (authorImage == null) {
            authorAvatar.visibility = View.GONE
        } else {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.with(context)
                .placeholder(app.resources.DrawableRes.avatar_default)
                .load(authorImage)
                .into(authorAvatar)
        }
    }

    override fun getView(): StoryboardItemView {
        return this
    }

    /**
     * Ids other than 0 have no button, so the listener is silently dropped.
     */
    override fun setItemClickListener(actionId: Int, listener: OnClickListener?) {
        val actionBarButton = getActionBarButton(actionId)
        actionBarButton?.setOnClickListener(listener)
    }

    fun getActionBarButton(actionId: Int): View? {
        return if (actionId == 0) {
            actionBar.getActionView(actionId)
        } else {
            null
        }
    }

    /**
     * This card never reports itself as full-bleed.
     */
    fun isFullBleed(): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return item
    }

    /**
     * The cast holds because ConstraintLayout children get ConstraintLayout.LayoutParams, a
     * MarginLayoutParams subclass; this always reports true.
     */
    override fun setHeaderHeight(topMargin: Int): Boolean {
        (itemImage.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin

        return true
    }
}
