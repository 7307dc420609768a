package app.board.layout

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.board.layout.FeedItemTypes.FeedItemKind.AdItemType
import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.HomescreenMraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ImageItem
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The adapter of the package feed ([SectionFeedController]): turns the section's items into rows (a header, item
 * rows by type and size, groups with their header and "see more" row, carousels, hidden items, ads, the end spacer)
 * and makes the holders that show them. Asks for the next page ([SectionFeedController.SectionActionListener.onRefresh])
 * when the last rows are shown.
 */
class PackageFeedAdapter(
    private val activity: BaseActivity,
    private val layoutManager: LinearLayoutManager,
    private val adManager: AdManager,
    private val section: Section,
    private val actionListener: SectionFeedController.SectionActionListener,
    private val viewTracker: ViewTracker,
    private val feedConfig: NglFeedConfig?,
    private val isCarousel: Boolean,
    private val screenWidth: Int,
    private val viewportHeight: Int
) : RecyclerView.Adapter<SectionItemHolder>() {

    private val rows = mutableListOf<PackageItem>()
    private val carouselItems = mutableListOf<ValidItem<FeedItem>>()

    /** The rows, top to bottom. */
    val items: List<PackageItem>
        get() = rows

    val thickDividerHeight: Int = activity.resources.getDimensionPixelSize(R.dimen.package_divider_thick)

    /** Draws a line under each row, except between the rows of one group. */
    val dividerDecoration = object : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply { color = activity.resources.getColor(R.color.package_divider, null) }

        private fun hasDivider(view: View, parent: RecyclerView): Boolean {
            val row = rows.getOrNull(parent.getChildAdapterPosition(view)) ?: return false
            return !(row is GroupItem<*> && row.hasNextItem) && row !is GroupHeaderItem && row !is SpacerItem
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.bottom = if (hasDivider(view, parent)) thickDividerHeight else 0
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (hasDivider(child, parent)) {
                    val top = child.bottom + child.translationY
                    c.drawRect(child.left.toFloat(), top, child.right.toFloat(), top + thickDividerHeight, paint)
                }
            }
        }
    }

    /** The first item row on screen: where the user is in the feed. */
    val item: ValidItem<FeedItem>?
        get() = onScreen().firstNotNullOfOrNull { (it as? GroupItem<*>)?.item }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionItemHolder =
        when (val type = AdItemType.values()[viewType]) {
            AdItemType.FEED_HEADER_PACKAGE -> PackageHeaderHolder(parent, actionListener)
            AdItemType.FEED_HEADER_MAGAZINE -> MagazineHeaderViewHolder(parent, actionListener)
            AdItemType.FEED_HEADER_TOPIC -> TopicHeaderViewHolder(parent)
            AdItemType.FEED_HEADER_COMMUNITY -> CommunityHeaderHolder(parent, actionListener)
            AdItemType.FEED_HEADER_TODAY -> TodayHeaderViewHolder(parent)
            AdItemType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionListener)
            AdItemType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionListener)
            AdItemType.SEE_MORE -> SeeMoreViewHolder(parent, actionListener)
            AdItemType.ITEM_INTRO -> PackageIntroHolder(parent, actionListener)
            AdItemType.ITEM_IMAGE, AdItemType.ITEM_IMAGE_FULL_PAGE -> ImageItemViewHolder.create(section, type, parent, actionListener)
            AdItemType.ITEM_HOME_CAROUSEL_COVER -> PackageCarouselCoverHolder(parent, section, actionListener)
            AdItemType.FRANCHISE_CAROUSEL -> PackageFranchiseCarouselHolder(parent, actionListener)
            AdItemType.AD_MRAID, AdItemType.AD_MRAID_FULL_PAGE -> AdViewHolder.create(parent, adManager, type == AdItemType.AD_MRAID_FULL_PAGE)
            AdItemType.AD_CONSTRUCTED_NATIVE -> NativeAdHolder.create(parent, viewTracker, false, null)
            AdItemType.AD_SHADOW -> AdItemViewHolder(parent)
            AdItemType.DIVIDER -> EmptyPackageViewHolder(parent, View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewportHeight / 4)
            })
            else -> GenericItemHolder(parent, section, type, actionListener, viewportHeight)
        }

    override fun onBindViewHolder(holder: SectionItemHolder, position: Int) {
        val row = rows[position]
        holder.bind(row, section)
        if (position >= rows.size - 3 && section.canFetchMore()) {
            actionListener.onRefresh()
        }
    }

    fun reset() {
        rows.clear()
        carouselItems.clear()
        notifyDataSetChanged()
    }

    /** Adds the rows that show [item] at the end of the feed (before the end spacer). */
    fun addItem(item: ValidItem<FeedItem>) {
        if (FlipboardManager.instance.user.shouldHideItem(item.legacyItem, true)) return
        val newRows = mutableListOf<PackageItem>()
        if (rows.isEmpty() && section.isTopic && item !is SectionCoverItem) {
            newRows += TopicHeaderItem()
        }
        when {
            isCarousel && carouselItems.size < 3 && rows.none { it is CarouselItem } && item !is SectionCoverItem && item !is FranchiseItem -> {
                carouselItems += item
                if (carouselItems.size == 3) newRows += CarouselItem(carouselItems.map(::ItemSummary))
            }
            item is SectionCoverItem -> if (rows.none { it is ContentMarker }) newRows += headerFor(item)
            item is FranchiseItem -> newRows += groupRows(item)
            else -> rowFor(item, false, false)?.let { newRows += it }
        }
        if (newRows.isEmpty()) return
        val at = if (rows.lastOrNull() is SpacerItem) rows.size - 1 else rows.size
        val start = if (newRows.first() is ContentMarker) 0 else at
        rows.addAll(start, newRows)
        notifyItemRangeInserted(start, newRows.size)
        if (section.isEOF() && rows.lastOrNull() !is SpacerItem) {
            rows += SpacerItem()
            notifyItemInserted(rows.size - 1)
        }
    }

    private fun headerFor(cover: SectionCoverItem<FeedItem>): PackageItem = when {
        section.isMagazine -> MagazineHeaderItem(cover, cover.image == null)
        section.isDynamicToday -> TodayHeaderItem(cover)
        else -> PackageHeaderItem(cover, true, feedConfig?.hideHeaderBrackets ?: true)
    }

    private fun groupRows(group: FranchiseItem<FeedItem>): List<PackageItem> {
        val members = group.items.filterNot { FlipboardManager.instance.user.shouldHideItem(it.legacyItem, true) }
        if (members.isEmpty()) return emptyList()
        if (members.all { it is SectionLinkItem }) return listOf(FranchiseCarouselItem(group, members))
        val out = mutableListOf<PackageItem>()
        if (group.title != null) out += GroupHeaderItem(group, false)
        members.forEachIndexed { i, member -> rowFor(member, i > 0, i < members.size - 1)?.let { out += it } }
        if (group.sectionLink != null) out += PackageItemRow(group)
        return out
    }

    private fun rowFor(item: ValidItem<FeedItem>, hasPrevious: Boolean, hasNext: Boolean): PackageItem? {
        val size = item.displaySize ?: ValidItem.Size.Undefined
        return when (item) {
            is ImageItem -> ImageItemViewModel(item, size, hasPrevious, hasNext, screenWidth, viewportHeight)
            is VideoItem -> VideoPackageItem(item, size, hasPrevious, hasNext)
            is StatusItem -> if (item.listStyle == "intro") IntroItem(item)
                else GroupItem(AdItemType.ITEM_STATUS_MEDIUM, item, hasPrevious, hasNext)
            is SectionLinkItem -> GroupItem(AdItemType.ITEM_SECTION, item, hasPrevious, hasNext)
            is PostItem -> {
                val resolved = item.sizeFor(item.images?.firstOrNull(), size, screenWidth, viewportHeight)
                val type = when (resolved) {
                    ValidItem.Size.Small -> AdItemType.ITEM_POST_SMALL
                    ValidItem.Size.Large -> AdItemType.ITEM_POST_LARGE
                    ValidItem.Size.FullPage -> AdItemType.ITEM_POST_FULL_PAGE
                    else -> AdItemType.ITEM_POST_MEDIUM
                }
                GroupItem(type, item, hasPrevious, hasNext, resolved == ValidItem.Size.FullPage)
            }
            is SectionCoverItem, is FranchiseItem -> null
            else -> if (item.legacyItem.isAdWithWebView() || item.legacyItem.isNativeAd) null
                else GroupItem(AdItemType.ITEM_POST_MEDIUM, item, hasPrevious, hasNext)
        }
    }

    private fun onScreen(): List<PackageItem> {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first < 0 || last < first) return emptyList()
        return rows.subList(first, minOf(last + 1, rows.size)).toList()
    }

    /** The rows on screen now. */
    fun getOnScreenItems(): List<PackageItem> = onScreen()

    /** Up to [count] rows from the first on screen. */
    fun getVisibleItems(count: Int): List<PackageItem> {
        val first = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        return rows.drop(first).take(count)
    }

    /** The position of the row that shows the item [id], or 0. */
    fun indexOfItemId(id: String): Int =
        rows.indexOfFirst { it is GroupItem<*> && it.item.id == id }.coerceAtLeast(0)

    /** Shows [item] as hidden (the [messageResId] says why), in place of its row. */
    fun removeItem(item: FeedItem, messageResId: Int) {
        val index = rows.indexOfFirst { it is GroupItem<*> && it.item.legacyItem.id == item.id }
        if (index < 0) return
        @Suppress("UNCHECKED_CAST")
        rows[index] = HiddenItem(rows[index] as GroupItem<ValidItem<FeedItem>>, messageResId)
        notifyItemChanged(index)
    }

    /** Takes out the rows of items the user now hides (muted authors or sites). */
    fun refreshBlockedItems() {
        val user = FlipboardManager.instance.user
        for (i in rows.indices.reversed()) {
            val row = rows[i]
            if (row is GroupItem<*> && user.shouldHideItem(row.item.legacyItem, true)) {
                rows.removeAt(i)
                notifyItemRemoved(i)
            }
        }
    }

    /** Shows the magazine's header again, with what the last fetch said about the magazine. */
    fun updateMagazineItems() {
        val index = rows.indexOfFirst { it is MagazineHeaderItem }
        if (index >= 0) notifyItemChanged(index)
    }

    /**
     * Puts the ad of [adHolder] at the row its ad asks for, or at the first row after it that follows an item
     * (not inside a group) and is not on screen yet, as the row of its kind; then calls [onPlaced]. A video ad
     * floats over the list ([coordinator]) while a row of its size keeps its place; an MRAID ad's row shows its
     * web view; a native ad's row is drawn from its item.
     */
    fun placeAd(adHolder: AdManager2.AdHolder, firstVisibleIndex: Int, lastSeenPosition: Int,
                coordinator: FloatingViewCoordinator, onPlaced: () -> Unit) {
        val item = adHolder.ad.item ?: return
        val wanted = maxOf(adHolder.ad.position - 1, lastSeenPosition + 1, firstVisibleIndex + 1, 1)
        val at = (wanted..rows.size).firstOrNull { it == rows.size || rows[it - 1].isAdSafe } ?: return
        val row = when {
            item.isVast -> {
                val videoAd = VideoAdViewHolder.create(coordinator.wrapper, adManager, section)
                videoAd.bind(AdVastItem(adHolder), section)
                adHolder.adViewHolder = videoAd.itemView as PersistentVideoAdView
                AdShadowItem(adHolder)
            }
            item.isAdWithWebView() -> {
                adHolder.view = HomescreenMraidAdView(activity, viewportHeight).apply { setAd(item) }
                AdItem(adHolder)
            }
            else -> AdConstructedItem(adHolder)
        }
        row.drift = rows.subList(wanted.coerceAtMost(at), at).countAllItems()
        rows.add(at, row)
        notifyItemInserted(at)
        onPlaced()
    }

    /** Takes out the ads at [indices] (rows not seen yet, whose ads were cancelled). */
    fun removeAds(indices: Collection<Int>) {
        for (i in indices.sortedDescending()) {
            if (rows.getOrNull(i) is AdItem2<*>) {
                rows.removeAt(i)
                notifyItemRemoved(i)
            }
        }
    }

    /** The brand safety tags and keywords of the items past [lastSeenPosition] (or of those on screen only). */
    fun getBrandSafetyTags(lastSeenPosition: Int, visibleItemsOnly: Boolean): Pair<Set<String>, Set<String>> {
        val source = if (visibleItemsOnly) onScreen() else rows.drop(lastSeenPosition + 1)
        val items = source.toFeedItems()
        return items.flatMap { it.getBrandSafetyTags() }.toSet() to items.flatMap { it.getBrandSafetyKeywords() }.toSet()
    }

    companion object {
        fun isFullPage(viewType: Int): Boolean = viewType == AdItemType.ITEM_POST_FULL_PAGE.ordinal ||
            viewType == AdItemType.ITEM_IMAGE_FULL_PAGE.ordinal || viewType == AdItemType.AD_MRAID_FULL_PAGE.ordinal
    }
}
