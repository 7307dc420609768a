/*
 * Shows one feed item as a large tile: an image taken from the item's section, the title, a
 * publisher byline with avatar, an article count and an overflow menu button. Each child view is
 * looked up once, when the view is built. bind stores the item in a lateinit field, and the update
 * helpers read that field, so they and getItem work only after a bind has succeeded. Each helper
 * fills its view or hides it with GONE when the data is missing.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.util.AppUtils
import app.util.StringFormatter

import flipboard.activities.BaseActivity
import flipboard.gui.FLMediaView
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AuthorLinkBuilder
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import flipboard.util.toLinkifiedText

class HeroItemView(context: Context) : ConstraintLayout(context), ItemContainer {
    private val heroItemLayout = View.inflate(context, app.resources.LayoutRes.storyboard_hero_item_view, this) as View
    private val heroItemImage = heroItemLayout.findViewById<FLMediaView>(app.resources.ResourceIds.storyboard_hero_item_image)
    private val heroItemTitle = heroItemLayout.findViewById<TextView>(app.resources.ResourceIds.storyboard_hero_item_title)
    /**
     * View.inflate with a non-null root attaches the layout to this view and returns that root, so
     * searching this or heroItemLayout finds the same children.
     */
    private val actionBarOverflow = findViewById<ImageView>(app.resources.ResourceIds.storyboard_hero_item_action_bar_overflow)
    private val publisherDetailContainer = heroItemLayout.findViewById<View>(app.resources.ResourceIds.storyboard_hero_item_publisher_detail_container)
    private val publisherAvatar = publisherDetailContainer.findViewById<FLMediaView>(app.resources.ResourceIds.storyboard_item_publisher_avatar)
    private val publisherName = publisherDetailContainer.findViewById<TextView>(app.resources.ResourceIds.storyboard_item_publisher_name)
    private val articlesCount = publisherDetailContainer.findViewById<TextView>(app.resources.ResourceIds.storyboard_item_articles_count)

    /**
     * Accessing this before the first successful bind throws UninitializedPropertyAccessException.
     */
    private lateinit var feedItem:FeedItem

    override fun bind(section: Section?, feedItem: FeedItem?) {
        // A null section or item returns early, so the views and click listeners keep whatever an
        // earlier bind set.
        if (section == null || feedItem == null) {
            return
        }
        this.feedItem = feedItem
        // One link is built here and shared by the byline text and the publisher click listener,
        // so both point to the same section.
        val validSectionLink = AuthorLinkBuilder.toValidSectionLink(feedItem)

        // The helpers below read the field assigned above, so that assignment must come first.
        updateTileImage()
        heroItemTitle.text = feedItem.title

        updateAuthorImage()
        setupPublisherName(validSectionLink)
        updateArticlesCount()
        setupOverflowClickListener(feedItem, section)
        setupPublisherDetailClickListener(validSectionLink)
    }

    private fun updateArticlesCount() {
        feedItem.section?.let { itemSection ->
            val articleCount = itemSection.itemCount

            // Only a positive count is shown, for example 12 fills the format string with 12; zero
            // or a negative count hides the label, as does a missing section.
            if (articleCount > 0) {
                val articleCountText = StringFormatter.format(
                    context.getString(app.resources.StringResources.storyboard_item_articles_count),
                    articleCount
                )
                AppUtils.setTextOrHide(articlesCount, articleCountText)
            } else {
                articlesCount.visibility = View.GONE
            }
        } ?: run {
            articlesCount.visibility = View.GONE
        }
    }

    private fun updateTileImage() {
        // The image comes from the item's section, not the item itself; with no section or no tile
        // image the image view is hidden.
        val sectionTileImage = feedItem.section?.tileImage
        if (sectionTileImage != null) {
            heroItemImage.visibility = View.VISIBLE
            ImageLoader.with(context).load(sectionTileImage).into(heroItemImage)
        } else {
            heroItemImage.visibility = View.GONE
        }
    }

    private fun updateAuthorImage() {
        val authorImage = feedItem.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context)
                .load(authorImage)
                .into(publisherAvatar)
        } else {
            publisherAvatar.visibility = View.GONE
        }
    }

    private fun setupPublisherDetailClickListener(validSectionLink: ValidSectionLink) {
        publisherDetailContainer.setOnClickListener {
            // The launcher is built at click time from the link captured during the latest bind.
            val sectionLauncher = SectionLauncher.of(validSectionLink)
            sectionLauncher.launch(
                context,
                "sectionLink"
            )
        }
    }

    private fun setupPublisherName(validSectionLink: ValidSectionLink) {
        val authorDisplayName = feedItem.authorDisplayName
        // A null, empty or whitespace-only name hides the byline, and no link text is built.
        if (!authorDisplayName.isNullOrBlank()) {
            val authorText = StringFormatter.format(
                context.getString(app.resources.StringResources.storyboard_item_by_line),
                feedItem.authorDisplayName
            )
            val authorLinks = listOf(validSectionLink)
            // The single section link is applied to the formatted byline using the grey
            // attribution color.
            val textFormattingAuthorByline = authorText.toLinkifiedText(
                authorLinks,
                AppUtils.getColor(
                    context,
                    app.resources.ColorRes.grey_text_attribution
                ), null, false, null
            )
            AppUtils.setTextOrHide(publisherName, textFormattingAuthorByline)
        } else {
            publisherName.visibility = View.GONE
        }
    }

    override fun getView(): HeroItemView {
        return this
    }

    /**
     * Ignores the action and listener, so callers cannot attach extra click handlers this way.
     */
    fun setClickListener(actionId: Int, listener: OnClickListener?) {
        // no-op
    }

    fun isFullBleed(): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * Leaves the image margin unchanged and reports false.
     */
    fun setImageTopMargin(topMargin: Int): Boolean {
        return false
    }

    private fun setupOverflowClickListener(feedItem: FeedItem, section: Section) {
        actionBarOverflow.setOnClickListener {
            // The view's context must be a BaseActivity, because the cast throws otherwise; the
            // menu is anchored to this view and uses the item and section captured at bind.
            FeedItemMenus.showOverflowMenu(
                (context as BaseActivity),
                getView(),
                feedItem,
                section,
                null,
                null,
                0,
                true,
                true,
                false
            )
        }
    }
}
