/*
 * Supplies the pages of a ViewPager. Each page is a ListView whose ContentDrawerAdapter shows one
 * list of drawer items built from a config folder. setConfigFolders turns folders into three
 * parallel lists (item lists, titles, group ids) indexed by page position, using buildListItems to
 * group, head and pack sections, then notifies the pager. instantiateItem and destroyItem take
 * page views from and return them to a pool, and an ExploreTabViewHolder in each view's tag
 * remembers which item list the view shows, so getItemPosition can tell when a page is stale. The
 * adapter of page 0 is kept for starting and stopping its card pager's auto-scroll.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.viewpager.widget.PagerAdapter
import app.resources.R
import app.util.AppUtils
import app.toolbox.ObjectPool
import flipboard.activities.BaseActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick

class ExploreViewPagerAdapter(private val activity: BaseActivity) : PagerAdapter() {
    // Recycles tab views so they can be reused by instantiateItem
    private val viewPool = ObjectPool<Any>(1, 3)
    /**
     * sectionLists, titles and groupIds are replaced together and share indices: entry i of each
     * describes page i.
     */
    private var sectionLists = listOf<MutableList<ContentDrawerListItem>>()
    private var titles = listOf<String>()
    private var groupIds = listOf<String>()
    /**
     * Adapter of the page at position 0 while that page is instantiated; it is the target of the
     * auto-scroll calls and is null after that page is destroyed.
     */
    private var currentAdapter: ContentDrawerAdapter? = null

    /**
     * Orders sections by subhead. Featured sections (subhead "") that have bricks come first,
     * packed into brick rows. Next come the "Sections" and "Publishers" groups under uppercase
     * headers, then the remaining groups in the order their subhead first appears, with a header
     * only for a non-empty subhead. Outside the featured group, only sections with a remoteid are
     * kept, and a group left empty adds nothing.
     */
    private fun buildListItems(sections: List<ConfigSection>): MutableList<ContentDrawerListItem> {

        fun ConfigSection.isSectionOrPublisher() = remoteid != null

        // Combines consecutive sections whose bricks share a row into dual or triple bricks,
        // and clears subheads repeated from the previous section
        fun <T: ContentDrawerListItem> MutableList<T>.packBrickRows(): MutableList<T> {
            // Absorbed items are collected here and dropped only after the loop, so indices stay
            // valid while scanning.
            val removed = arrayListOf<ContentDrawerListItem>()
            var lastSubhead: String? = null
            var index = 0
            while (index < size) {
                val item = get(index)
                val next = getOrNull(index + 1)
                // Only items of type 4 are cast to ConfigSection and considered for packing and
                // subhead clearing.
                if (item.itemType == 4) {
                    val section = item as ConfigSection
                    val brick = section.brick
                    if (brick != null) {
                        // A two-per-row brick is always wrapped, even without a partner. A
                        // following type-4 section with a two-per-row brick becomes its child and
                        // is skipped by the extra index increment, so bricks A, B, C all two per
                        // row give rows (A,B) and (C).
                        if (brick.perRow == 2) {
                            val dualBrick = DualBrick()
                            dualBrick.brick = section.brick
                            if (next != null && next.itemType == 4) {
                                val nextSection = next as ConfigSection
                                val nextBrick = nextSection.brick
                                if (nextBrick != null && nextBrick.perRow == 2) {
                                    dualBrick.childBrick = nextBrick
                                    nextBrick.section = nextSection
                                    removed.add(next)
                                    index++
                                }
                            }

                            // The section's original brick stays reachable as dualBrick.brick.
                            section.brick = dualBrick
                        } else if (brick.perRow == 3) {
                            val tripleBrick = TripleBrick()
                            tripleBrick.brick = section.brick
                            if (next != null && next.itemType == 4) {
                                val nextSection = next as ConfigSection
                                val nextBrick = nextSection.brick
                                if (nextBrick != null && nextBrick.perRow == 3) {
                                    tripleBrick.secondColumn = nextBrick
                                    nextBrick.section = nextSection
                                    removed.add(next)
                                    index++
                                }
                            }
                            // If the second column was not filled, index + 1 still points at that
                            // rejected next item, so the same check fails again; a third column is
                            // only added after a second. Four three-per-row sections A, B, C, D
                            // give rows (A,B,C) and (D).
                            val nextNext = getOrNull(index + 1)
                            if (nextNext != null && nextNext.itemType == 4) {
                                val nextSection = nextNext as ConfigSection
                                val nextBrick = nextSection.brick
                                if (nextBrick != null && nextBrick.perRow == 3) {
                                    tripleBrick.thirdColumn = nextBrick
                                    nextBrick.section = nextSection
                                    removed.add(nextNext)
                                    index++
                                }
                            }

                            section.brick = tripleBrick
                        }
                    }
                    // A subhead equal to the last one kept is cleared, so only the first of a run
                    // shows; sections absorbed into a row are skipped and never compared. In the
                    // featured group every subhead is "", so all but the first are cleared.
                    if (lastSubhead != null && lastSubhead == section.subhead) {
                        section.subhead = null
                    } else {
                        lastSubhead = section.subhead
                    }
                }
                // Type-3 items are packed recursively within their own children list, with
                // separate subhead tracking.
                if (item.itemType == 3 && item.children != null) {
                    item.children.packBrickRows()
                }
                index++
            }
            removeAll { it in removed }
            return this
        }

        val listItems = arrayListOf<ContentDrawerListItem>()
        // LinkedHashMap keeps groups in first-appearance order, which decides the order of the
        // remaining groups below.
        val sectionsBySubhead = sections.groupByTo(LinkedHashMap<String?, MutableList<ConfigSection>>()) { it.subhead }
        val featuredSections = sectionsBySubhead.remove("")
        if (featuredSections != null) {
            val sectionsWithBricks = featuredSections.filter { it.brick != null }
            if (sectionsWithBricks.isNotEmpty()) {
                val packed = sectionsWithBricks.toMutableList().packBrickRows()
                listItems.addAll(packed)
            }
        }
        for (name in arrayOf("Sections", "Publishers")) {
            val subsectionGroup = sectionsBySubhead.remove(name)
            if (subsectionGroup != null) {
                val finalSections = subsectionGroup.filter { it.isSectionOrPublisher() }
                if (finalSections.isNotEmpty()) {
                    listItems.add(ContentDrawerListItemHeader(name.uppercase(), null))
                    listItems.addAll(finalSections)
                }
            }
        }
        for ((name, sectionGroup) in sectionsBySubhead) {
            val finalSections = sectionGroup.filter { it.isSectionOrPublisher() }
            if (finalSections.isNotEmpty()) {
                if (name?.isNotEmpty() == true) {
                    listItems.add(ContentDrawerListItemHeader(name.uppercase(), null))
                }
                listItems.addAll(finalSections)
            }
        }
        return listItems
    }

    /**
     * Builds new lists on the side and swaps all three fields before notifyDataSetChanged, so the
     * pager never sees them out of step. Folders of group "simplifiedui" and folders with no
     * sections give no page.
     */
    fun setConfigFolders(configContentGuideSections: List<ConfigFolder>) {
        val newSectionLists = arrayListOf<MutableList<ContentDrawerListItem>>()
        val newTitles = arrayListOf<String>()
        val carouselItems = arrayListOf<ContentDrawerListItem>()
        val newGroupIds = arrayListOf<String>()

        for (folder in configContentGuideSections) {
            // A spotlight folder adds no page; its sections with bricks go into one CarouselCard
            // placed at the front of carouselItems.
            if (folder.isGroup("exploreSpotlight")) {
                val heroSections = folder.sections?.filter {
                    it.brick != null
                }
                if (heroSections?.isNotEmpty() == true) {
                    val configCarouselCard = CarouselCard().apply {
                        this.sections = heroSections
                    }
                    carouselItems.add(0, configCarouselCard)
                }
            } else if (folder.isGroup("new")) {
                newTitles.add(folder.title)
                // The "new" page uses carouselItems itself, so a carousel card added from a
                // spotlight folder, before or after this one, ends up at the top of this page,
                // above the guide-switcher header.
                newSectionLists.add(carouselItems)
                carouselItems.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                carouselItems.addAll(buildListItems(folder.sections))
                newGroupIds.add(folder.groupid)
            } else if (!folder.isGroup("simplifiedui") && AppUtils.isNotEmpty(folder.sections)) {
                // Missing or empty titles show as "...".
                newTitles.add(if (folder.title.isNullOrEmpty()) "..." else folder.title)
                newSectionLists.add(buildListItems(folder.sections))
                newGroupIds.add(folder.groupid)
            }
        }
        titles = newTitles
        sectionLists = newSectionLists
        groupIds = newGroupIds
        notifyDataSetChanged()
    }

    /**
     * Both calls do nothing while no page-0 adapter is held or it has no card pager.
     */
    fun startAutoScroll() = currentAdapter?.cardPager?.startAutoScroll(2000)

    fun stopAutoScroll() = currentAdapter?.cardPager?.stopAutoScroll()

    /**
     * Clearing items before pooling makes the view match no list in getItemPosition.
     * currentAdapter is dropped if it belonged to this page, so auto-scroll calls stop reaching a
     * detached list.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        (view.tag as ExploreTabViewHolder).items = null
        viewPool.release(ExploreTabViewHolder::class, obj)
        if ((view.tag as ExploreTabViewHolder).listView.adapter === currentAdapter) {
            currentAdapter = null
        }
    }

    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
        var items: List<ContentDrawerListItem>? = null
    }

    override fun getCount() = sectionLists.size

    /**
     * Matches by identity. setConfigFolders always makes new lists, so after it every existing
     * page returns POSITION_NONE and the pager rebuilds it; a page whose list is still present
     * reports that list's current index.
     */
    override fun getItemPosition(obj: Any): Int {
        val holder = (obj as View).tag as ExploreTabViewHolder
        for ((index, list) in sectionLists.withIndex()) {
            if (list === holder.items) {
                return index
            }
        }
        return PagerAdapter.POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A pooled view already carries its holder in the tag; a fresh one is inflated unattached
        // and given a holder.
        val cachedView = viewPool.acquire(ExploreTabViewHolder::class, View::class.java)
        val itemView: View
        val holder: ExploreTabViewHolder
        if (cachedView == null) {
            itemView = LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, container, false)
            holder = ExploreTabViewHolder(itemView)
            itemView.tag = holder
        } else {
            itemView = cachedView
            holder = cachedView.tag as ExploreTabViewHolder
        }

        // Each instantiation gets a new ContentDrawerAdapter for the page's group id, even when
        // the view comes from the pool.
        val adapter = ContentDrawerAdapter(activity, null, groupIds[position])
        holder.listView.adapter = adapter
        // Only page 0's adapter drives auto-scroll.
        if (position == 0) {
            currentAdapter = adapter
        }
        val list = sectionLists[position]
        holder.items = list
        adapter.setItems(list)
        container.addView(itemView)
        return itemView
    }

    /**
     * Titles are stored as given and uppercased only here.
     */
    override fun getPageTitle(position: Int) = titles[position].uppercase()

    /**
     * Returns -1 when no page has this group id.
     */
    fun indexOfGroup(groupId: String) = groupIds.indexOfFirst { it == groupId }

}
