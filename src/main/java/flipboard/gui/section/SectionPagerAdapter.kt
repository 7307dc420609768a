package flipboard.gui.section

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.resources.R
import app.util.observeOnMain
import flipboard.activities.BaseActivity
import flipboard.flip.FlipListener
import flipboard.gui.NoContentView
import flipboard.gui.section.cover.SectionCover
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.HeroItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.MagazineRecCarouselView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.PostItemView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StoryboardItemView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.gui.section.item.StoryboardView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.bindTo
import java.util.IdentityHashMap

/**
 * The pages of a section's flip view: a [SectionPageView] with the item views of each [Group] the [Paginator] laid
 * out, a loading page while the feed comes, and an end page after its last story; a section without items shows
 * a [NoContentView] for those two. [groups] hears of pages with ads that were flipped away (they are removed).
 */
class SectionPagerAdapter(
    private val activity: BaseActivity,
    private val section: Section,
    private val fromSection: Section?,
    private val sectionLinks: List<ValidSectionLink>?,
    private val onLinkSelected: ((ValidSectionLink) -> Unit)?,
    private val itemClickListener: View.OnClickListener,
    private val menuItemClickListener: Toolbar.OnMenuItemClickListener,
    private val onRefreshClick: View.OnClickListener,
    private val onFlip: () -> Unit,
    private val navFrom: String,
    private val isMagazineView: Boolean,
    private val showLoadMore: Boolean,
    private val isHidden: Boolean,
    private val pageState: SectionTracker,
    private val trackUsage: Boolean,
    groups: (Group) -> Unit
) : FlipListener() {
    private val onAdPageGone = groups
    private val flags = ItemViewFlags()
    private val pageGroups = IdentityHashMap<View, Group>()
    private var shownGroups: List<Group> = emptyList()
    private var primaryPage: Any? = null

    /** The pages' groups, as the paginator last gave them. */
    val groups: List<Group>
        get() = shownGroups

    fun setGroups(newGroups: List<Group>) {
        shownGroups = newGroups
        notifyDataSetChanged()
    }

    override fun getCount(): Int = shownGroups.size

    override fun isViewFromObject(view: View, page: Any): Boolean = view === page

    // the end page is made anew each time: whether more is loading or the feed has ended changes under it
    override fun getItemPosition(page: Any): Int =
        shownGroups.indexOf(pageGroups[page]?.takeIf { it.pageType != Group.PageType.NO_CONTENT }).takeIf { it >= 0 } ?: POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = shownGroups[position]
        val loading = group.pageType == Group.PageType.LOADING
        val page = when {
            (loading || group.pageType == Group.PageType.NO_CONTENT) && !section.hasItems() -> noContentPage(container, loading)
            loading -> FrameLayout(activity).apply {
                addView(ProgressBar(activity), FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
            group.pageType == Group.PageType.NO_CONTENT -> endPage()
            else -> sectionPage(container, group, position)
        }
        pageGroups[page] = group
        container.addView(page)
        return page
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, page: Any) {
        if (page !== primaryPage) {
            primaryPage = page
            if (trackUsage) {
                pageGroups[page]?.items?.forEach { pageState.logFeedItemViewed(section, it, navFrom) }
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
        val group = pageGroups.remove(page) ?: return
        if (group.items.any { it.isAdWithWebView() }) {
            container.post { onAdPageGone(group) } // once the flip view has done its update: it drops the page
        }
    }

    private fun sectionPage(container: ViewGroup, group: Group, position: Int): View {
        val page = SectionPageView(activity, group, section, fromSection, null, navFrom)
        when {
            position == 0 && sectionLinks != null && isMagazineView -> page.showLinkPage()
            position == 0 && section.isFlipboardProfile -> page.showOwnerPage() // the profile header: avatar, bio, follower count
            group.pageType == Group.PageType.FAVORITE_COVER -> page.showCoverPage()
            group.items.firstOrNull()?.isSectionCover == true -> page.showCoverPage()
            group.items.size == 1 && group.items[0].let { it.isImage || it.isVideo } -> page.setImagePage(true)
        }
        val inflater = LayoutInflater.from(activity)
        for (item in group.items) {
            val itemView = ItemFactory.create(inflater, page, section, null, item, group.items.size == 1, flags, false, position == 0,
                itemClickListener, null, page.fullBleed, pageState)
            (itemView as? StoryboardView)?.setListeners(itemClickListener, onFlip) // a swipe to its next card counts as a flip
            page.addItemViewHolder(itemView)
        }
        val followed = FlipboardManager.instance.user.getSection(section.remoteId) != null
        page.bindHeader(onRefreshClick, menuItemClickListener, false, followed, null, sectionLinks, onLinkSelected)
        page.refreshItems()
        return page
    }

    /** A section without items: loading, offline, or why it is empty (and what the user may do about it). */
    private fun noContentPage(container: ViewGroup, loading: Boolean): View =
        (LayoutInflater.from(activity).inflate(R.layout.no_content_view, container, false) as NoContentView).apply {
            section = this@SectionPagerAdapter.section
            // a fetch that failed (a page the server doesn't know) ends the loading: the page says the section is empty
            setLoading(loading && section.isInProgress)
            if (loading) section.itemEventBus.events().filter { it is Section.FetchEvent.FetchError }.observeOnMain().bindTo(this)
                .subscribe { setLoading(false) }
        }

    /** After the last story: the end of the feed, with a way on to the user's other sections. */
    private fun endPage(): View = TextView(activity).apply {
        gravity = Gravity.CENTER
        setText(if (showLoadMore && !section.isEOF()) R.string.section_loading_more else R.string.section_end_of_feed)
        setOnClickListener(onRefreshClick)
    }

    /** What item views may do on a page (a storyboard lets its videos play by themselves). */
    class ItemViewFlags {
        private var allowAutoPlay = false

        fun setAllowAutoPlay(allow: Boolean) {
            allowAutoPlay = allow
        }

        fun isAutoPlayAllowed(): Boolean = allowAutoPlay
    }

    /** Makes the view that shows an item on a page, by the item's type and the device. */
    object ItemFactory {
        @JvmStatic
        fun create(inflater: LayoutInflater, parent: ViewGroup, section: Section, parentItem: FeedItem?, item: FeedItem, fullPage: Boolean,
                   flags: ItemViewFlags, inCarousel: Boolean, firstPage: Boolean, clickListener: View.OnClickListener?,
                   longClickListener: View.OnLongClickListener?, fullBleed: Boolean, usageTracker: SectionTracker?): SectionItemView {
            val context = parent.context
            val tablet = FlipboardManager.instance.isTablet()
            val itemView: SectionItemView = when {
                item.isRateMe() -> RateMeItemView(context)
                item.isStoryBoard() -> StoryboardView(context).apply { setViewFlags(flags); sectionViewUsageTracker = usageTracker }
                // a storyboard opens on its first card, the hero
                item.isStoryboardSection() -> if (item.parentGroup?.items?.firstOrNull() === item) HeroItemView(context) else StoryboardItemView(context)
                inCarousel && item.isVideo -> StoryboardVideoItemView(context)
                item.type == "follow_discovery" && item.feedType == "magazine" -> MagazineRecCarouselView(context).apply { sectionViewUsageTracker = usageTracker }
                item.isSectionCover -> inflater.inflate(R.layout.section_cover, parent, false) as SectionCover
                item.isSection -> inflater.inflate(R.layout.section_link_item, parent, false) as SectionLinkItemView
                item.isAlbum -> inflater.inflate(R.layout.item_album, parent, false) as AlbumItemView
                item.isMraidAd -> MraidAdItemView(context)
                item.isVast -> inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView
                item.isImage && !tablet -> inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone
                tablet -> PostTabletItemView(context)
                else -> PostItemView(context)
            }
            itemView.view.tag = item
            clickListener?.let { itemView.view.setOnClickListener(it) }
            longClickListener?.let { itemView.view.setOnLongClickListener(it) }
            return itemView
        }
    }
}
