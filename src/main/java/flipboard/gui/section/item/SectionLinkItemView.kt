/*
 * Binds a feed item that links to a section into an image, a title, an optional byline and
 * description, a follow button and an action bar. bind stores the item that getItem returns. The
 * follow button tracks the user's section for the item's link and carries the item's ad, while its
 * feed id is that of the section being displayed. onFinishInflate sets the button's source and its
 * first-run visibility once, and the padding helpers change only the content container's top
 * padding.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.resources.DimenRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.StringFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ViewBindings
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Item view for a section link: image, title, byline, description, follow button and action bar.
 */
class SectionLinkItemView : FrameLayout, SectionItemView {
    private val image by ViewBindings.bindView<FLMediaView>(this, ResourceIds.section_link_image)
    private val name by ViewBindings.bindView<FLTextView>(this, ResourceIds.section_link_name)
    private val author by ViewBindings.bindView<FLTextView>(this, ResourceIds.section_link_author)
    private val description by ViewBindings.bindView<FLTextView>(this, ResourceIds.section_link_description)
    private val followButton by ViewBindings.bindView<FollowButton>(this, ResourceIds.follow_button)
    private val itemActionBar by ViewBindings.bindView<ItemActionBar>(this, ResourceIds.item_action_bar)
    private val contentContainer by ViewBindings.bindView<ViewGroup>(this, ResourceIds.section_link_content)

    /**
     * Set only by bind, so calling getItem before bind throws.
     */
    private lateinit var item: FeedItem

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        val context = context
        ImageLoader.with(context).load(item.section?.tileImage).into(image)
        name.text = item.title

        if (item.authorDisplayName != null) {
            // The author name is inserted into the byline resource string, and the byline is
            // hidden when there is no author.
            author.text = StringFormatter.format(resources.getString(StringResources.toc_magazine_byline), item.authorDisplayName)
            author.visibility = View.VISIBLE
        } else {
            author.visibility = View.GONE
        }

        val sectionLink = item.detailSectionLink
        val sectionDescription = item.section?.description
        if (sectionDescription != null) {
            description.text = sectionDescription
            description.visibility = View.VISIBLE
        } else {
            description.visibility = View.GONE
        }

        followButton.setFollowingGravity(true)
        followButton.setInverted(true)
        // The button follows the section reached through the item's link, not the section shown;
        // the feed id set below is the shown section's id.
        val sectionByLink = FlipboardManager.instance.user.getOrAddSectionFromLink(sectionLink)
        val ad = item.flintAd
        if (ad != null) {
            // Ad metric values are copied onto the linked section only when the item carries a
            // flint ad.
            sectionByLink.adMetricValues = ad.metric_values
        }
        followButton.setSection(sectionByLink)
        followButton.ad = ad
        followButton.setFeedId(section.remoteId)

        itemActionBar.bind(section, item)
        itemActionBar.isInverted = true
    }

    fun findActionView(index: Int): View? {
        return when (index) {
            // Only index 0 maps to an action view; any other index yields null, so
            // setActionClickListener does nothing for it.
            0 -> itemActionBar.getActionView(index)
            else -> null
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        followButton.from = "section_item"
        // The follow button stays hidden for the whole first run, the same rule TopicHeaderView
        // uses.
        followButton.visibility = if (!FlipboardManager.instance.user.isFirstRun) View.VISIBLE else View.GONE
    }

    /**
     * Dynamically add padding to account for action bar.
     */
    fun setIsFullBleed(fullBleed: Boolean) {
        // The top padding equals the action bar height only when the caller asks for full bleed
        // and the manager has it enabled; otherwise it is reset to 0.
        val top = if (fullBleed && FlipboardManager.instance.isFullBleedEnabled)
            resources.getDimensionPixelSize(DimenRes.action_bar_height)
        else 0

        contentContainer.setPadding(0, top, 0, 0)
    }

    fun setActionClickListener(index: Int, onClickListener: View.OnClickListener) {
        findActionView(index)?.setOnClickListener(onClickListener)
    }

    fun setContentPaddingTop(paddingTop: Int): Boolean {
        // Left, right and bottom padding are set to 0 as well, and the method always reports true.
        contentContainer.setPadding(0, paddingTop, 0, 0)
        return true
    }

    val isAvailable: Boolean
        get() = true

    override fun getView(): View = this

    override fun getItem(): FeedItem = item
}
