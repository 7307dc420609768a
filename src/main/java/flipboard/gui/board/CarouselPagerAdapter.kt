/*
 * Feeds a ViewPager with a carousel of pages: a cover-stories section page first, one section page
 * per section given to setSections, and a board-creation page last. setSections rebuilds the page
 * list and calls notifyDataSetChanged. getItemPosition then maps each live view to its new index
 * or to POSITION_NONE, finding its page through the CarouselPage stored in the view's tag. The
 * adapter also listens to its own pager: it tracks the selected page and drives the title strip
 * and creation view from the scroll offset. instantiateItem, destroyItem and getItemPosition keep
 * viewsByPosition, createBoardView and each page's boardPage in step.
 */
package flipboard.gui.board

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.board.layout.SectionFeedController
import app.core.R
import flipboard.app.CoreInitializer
import app.util.MathUtil
import app.util.observeOnMain
import com.trello.rxlifecycle2.android.ActivityEvent
import flipboard.activities.BaseActivity
import flipboard.gui.ViewBindings
import flipboard.gui.board.CarouselPage.BoardCreationPage
import flipboard.gui.board.CarouselPage.SectionCarouselPage
import flipboard.io.FavoritesManager
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.space.TopicSpaceView
import flipboard.util.CrashReporter
import flipboard.util.ActivityUtils
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * A pager adapter for the home screen carousel.
 */
class CarouselPagerAdapter(
    private val activity: BaseActivity,
    private val model: SectionFeedController.SectionState,
    private val pager: ViewPager,
    private val titleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (position: Float) -> Unit,
    private var onCreateBoardClick: (topicInfo: TopicInfo) -> Unit,
    private val onFlipOpenStateChanged: (opened: Boolean) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.Elements {
    /**
     * The sum of these two dimensions is the refreshOffset handed to every TopicSpaceView.
     */
    private val headerBottomMargin by ViewBindings.lazyDimen(activity.resources, R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight by ViewBindings.lazyDimen(activity.resources, R.dimen.home_carousel_title_bar_height)

    /**
     * Set while the board-creation page is instantiated and cleared in destroyItem; onPageScrolled
     * falls back to scale 1 and translation 0 when it is null.
     */
    private var createBoardView: BoardCreator? = null
    private var pages: List<CarouselPage> = emptyList()
    /**
     * Saved board state for one position; instantiateItem consumes it only when that position is
     * built, and otherwise it waits.
     */
    private var pendingState: Pair<Int, Bundle?>? = null
    /**
     * Remote ids of the sections passed to setSections, without the cover-stories page; used to
     * filter title events.
     */
    private var sectionIds: List<String> = emptyList()

    /**
     * Updated only by onPageSelected; decides which newly built page attaches the flip view and is
     * made visible.
     */
    private var currentPage: Int = 0
    /**
     * Becomes true on the first non-empty setSections; until then refreshIfReady only records
     * pendingRefresh.
     */
    private var sectionsLoaded = false
    private var pendingRefresh = false

    /**
     * View per position, cleared on each setSections and refilled by getItemPosition and
     * instantiateItem.
     */
    private val viewsByPosition = SparseArray<View>()

    init {
        CoreInitializer.init(activity)

        titleLayout.setPager(pager)

        // Keeps two pages on each side of the current one instantiated, so neighbours keep their
        // board pages.
        pager.offscreenPageLimit = 2
        pager.addOnPageChangeListener(this)

        // Gives the pager a cover-stories page and a board-creation page before any sections
        // arrive; the empty list leaves sectionsLoaded false.
        setSections(emptyList())

        // Title changes for sections outside sectionIds are dropped, and bursts within 200 ms
        // collapse into one redraw of the title strip on the main thread.
        val titleObservable = sectionTitleBus.events()
            .filter { sectionIds.contains(it.remoteid) }
            .debounce(200L, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext { titleLayout.setElements(this) }

        ActivityUtils.bindTo(titleObservable, activity).subscribe()
        // On the activity's DESTROY event every section page's board page is destroyed;
        // ignoreElements means the subscriber itself receives no items.
        activity.lifecycle().filter(DestroyEventFilter).doOnNext(Consumer<ActivityEvent> { destroyFeedPages() }).ignoreElements().subscribe()
    }

    /**
     * Collects the current sections of instantiated section pages not updated for more than 15
     * minutes; e.g. a lastUpdateTime 16 minutes ago gives 960000 ms > 900000 ms, so that section
     * is refreshed.
     */
    private fun refreshStaleSections() {
        val staleSections = pages
            .asSequence()
            .mapNotNull { (it as? CarouselPage.SectionCarouselPage)?.boardPage }
            .mapNotNull { it.getCurrentSection() }
            .filter {
                val timeSinceLastUpdate = System.currentTimeMillis() - it.lastUpdateTime
                // 15 minutes
                timeSinceLastUpdate > 900000L
            }.toList()

        if (staleSections.isNotEmpty()) {
            // Posted to the pager's message queue, so the refresh runs after the current UI work
            // instead of inside it.
            pager.post(SectionsUpdateTask(staleSections))
        }
    }

    /**
     * Destroys the board pages of all section pages.
     */
    fun destroyFeedPages() {
        pages.forEach { page ->
            if (page is SectionCarouselPage) {
                page.boardPage?.onDestroy()
            }
        }
    }

    /** Refreshes stale sections now, or once the sections have been loaded. */
    fun refreshIfReady() {
        if (sectionsLoaded) {
            refreshStaleSections()
        } else {
            // Picked up by the next setSections call with a non-empty list.
            pendingRefresh = true
        }
    }

    override fun getCount() = pages.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as the key object, so identity of view and
        // key is the whole test.
        return view == obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        // The creation page wraps the BoardCreator content in a FrameLayout tagged with the page,
        // so destroyItem and getItemPosition can recognise it.
        val view = if (page is BoardCreationPage) {
            val boardCreator = BoardCreator(activity, onCreateBoardClick)
            FrameLayout(container.context).apply {
                tag = page
                addView(boardCreator.contentView)
                container.addView(this)
                createBoardView = boardCreator
            }
        } else {
            page as SectionCarouselPage

            // Saved state is used once: it is cleared when its position matches and kept for a
            // later call otherwise.
            val savedBoardState = pendingState?.let {
                if (it.first == position) {
                    pendingState = null
                    it.second
                } else {
                    null
                }
            }

            // Only the page at currentPage passes attachFlipView = true and is set visible at
            // once; other positions are built with attachFlipView = false.
            TopicSpaceView(
                activity = activity,
                model = model,
                section = page.section,
                navFrom = "home_carousel",
                fullscreen = false,
                isCarousel = true,
                refreshOffset = headerBottomMargin + titleBarHeight,
                attachFlipView = position == currentPage,
                visibilityCallback = onFlipOpenStateChanged
            ).apply {
                onCreate(savedBoardState)

                // Stored on the page so destroyItem, destroyFeedPages, getFeedPageAt and
                // refreshStaleSections can reach it.
                page.boardPage = this

                contentView.tag = page

                container.addView(contentView)

                if (position == currentPage) {
                    setVisible(true, false)
                }
            }.contentView
        }

        if (HomeCarouselLogs.logger.isEnabled) {
            HomeCarouselLogs.logger.debug("[instantiateItem] " + page + " : NEW (added at " + position + ")")
        }

        viewsByPosition.put(position, view)

        return view
    }

    fun getCreateBoardView() = createBoardView

    fun getSectionAt(position: Int): Section? {
        val page = pages[position]

        return if (page is SectionCarouselPage) {
            page.section
        } else {
            null
        }
    }

    /**
     * Compares with the last position, so it is true only for the board-creation page, not for the
     * selected page.
     */
    fun isCurrentPage(position: Int) = position == getLastPosition()

    /**
     * Pair of position and saved Bundle, read by the next instantiateItem at that position.
     */
    fun setPendingState(state: Pair<Int, Bundle?>?) {
        pendingState = state
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        viewsByPosition.remove(position)

        val view = obj as View

        // Animation cleared before removal; clearDisappearingChildren below drops any child still
        // animating out of the container.
        view.clearAnimation()
        container.removeView(view)

        val page = view.tag

        if (HomeCarouselLogs.logger.isEnabled) {
            HomeCarouselLogs.logger.debug("[destroyItem] " + page + " : DESTROYED (was at " + position + ")")
        }

        if (page is BoardCreationPage) {
            createBoardView = null
        } else if (page is SectionCarouselPage) {
            // Removing the selected section page tells the listener the flip view is closed and
            // clears the activity's flipView before the board page is destroyed.
            if (page.position == currentPage) {
                onFlipOpenStateChanged(false)
                activity.flipView = null
            }
            page.boardPage?.onDestroy()
            page.boardPage = null
        }

        container.clearDisappearingChildren()
    }

    override fun getPageTitle(position: Int): CharSequence {
        val page = pages[position]
        val title: String

        if (page is BoardCreationPage) {
            // The creation page title depends on locale; a dynamic Today section shows its author
            // name or a fixed fallback, and other sections show their upper-cased title, or an
            // ellipsis if it is null.
            title = FlipboardManager.instance.appContext.getString(if (FlipboardManager.instance.isUsLocale) R.string.find_your_passion_title else R.string.find_your_passion_title_intl)
        } else {
            page as SectionCarouselPage
            if (page.section.isDynamicToday) {
                val author = page.section.authorName

                title = author ?: FlipboardManager.instance.appContext.getString(R.string.today_feed_title)
            } else {
                title = page.section.displayTitle?.uppercase() ?: "…"
            }
        }

        return title
    }

    fun getPageType(position: Int): String {
        val page = pages[position]

        return if (page is BoardCreationPage) {
            "home_carousel_board_creation"
        } else {
            "home_carousel_section"
        }
    }

    /**
     * Called by notifyDataSetChanged for each live view. It returns the new index when the page
     * moved, POSITION_UNCHANGED when its stored position still matches, or POSITION_NONE when its
     * section is gone. Example: the creation page at 3 moves to 4 when sections grow from two to
     * three.
     */
    override fun getItemPosition(obj: Any): Int {
        val page = (obj as View).tag as CarouselPage
        var position: Int

        when (page) {
            is BoardCreationPage -> {
                // The creation page is always placed at the new last index.
                position = getLastPosition()

                viewsByPosition.put(position, obj)

                if (page.position != position) {
                    if (HomeCarouselLogs.logger.isEnabled) {
                        HomeCarouselLogs.logger.debug("[getItemPosition] " + page + " : " + page.position + " -> " + position)
                    }

                    page.position = position
                } else {
                    position = POSITION_UNCHANGED

                    if (HomeCarouselLogs.logger.isEnabled) {
                        HomeCarouselLogs.logger.debug("[getItemPosition] " + page + " : UNCHANGED")
                    }
                }
            }

            is SectionCarouselPage -> {
                // errorIfNotFound is false because a section missing after setSections is an
                // expected removal, not a lookup error.
                position = indexOfSection(page.section.remoteId, errorIfNotFound = false)

                if (position == PagerAdapter.POSITION_NONE) {
                    if (HomeCarouselLogs.logger.isEnabled) {
                        HomeCarouselLogs.logger.debug("[getItemPosition] " + page + " : REMOVED")
                    }
                } else {
                    viewsByPosition.put(position, obj)

                    val existingPage = pages[position]

                    // setSections creates new page objects on every call, so the old instance
                    // owning this view can differ from the one now in pages, which would otherwise
                    // have no boardPage.
                    if (existingPage !== page) {
                        // Carry the board page over to the page instance now held at this position.
                        existingPage as SectionCarouselPage
                        existingPage.boardPage = page.boardPage
                    }

                    if (page.position != position) {
                        if (HomeCarouselLogs.logger.isEnabled) {
                            HomeCarouselLogs.logger.debug("[getItemPosition] " + page + " : " + page.position + " -> " + position)
                        }

                        page.position = position
                    } else {
                        position = POSITION_UNCHANGED

                        if (HomeCarouselLogs.logger.isEnabled) {
                            HomeCarouselLogs.logger.debug("[getItemPosition] " + page + " : UNCHANGED")
                        }
                    }
                }
            }
        }

        return position
    }

    /**
     * scrollPosition stays 0 until the pager passes the second-to-last index, then runs 0..1
     * toward the creation page. With count 5 (lastIndex 4), position 3 and offset 0.25 give 3.25 -
     * 3 = 0.25; createBoardOffset is the same value clamped to 0..1, so at position 4 both are 1.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val lastIndex = getLastPosition()
        val scrollPosition = (position + positionOffset).let {
            if (it > lastIndex - 1f) {
                it - (lastIndex - 1f)
            } else {
                0f
            }
        }

        titleLayout.applyPageOffset(
            offset = scrollPosition,
            scale = createBoardView?.textScale ?: 1f,
            translation = createBoardView?.hintOffset ?: 0f
        )
        onScrollPositionChanged(scrollPosition)

        val createBoardOffset = MathUtil.clamp(position + positionOffset + 1f - lastIndex, 0f, 1f)

        createBoardView?.updateForScroll(createBoardOffset)
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun getFallbackImage(position: Int): Image? = (pages[position] as? SectionCarouselPage)?.section?.meta?.mastHeadAvatarLight

    override fun getImage(position: Int): Image? = (pages[position] as? SectionCarouselPage)?.section?.meta?.mastheadLogoDark

    /**
     * Both flags apply only to the board-creation page, and the separator only in a US locale.
     */
    override fun isSeparator(position: Int): Boolean = FlipboardManager.instance.isUsLocale && isCurrentPage(position)

    override fun isFixedWidth(position: Int) = isCurrentPage(position)

    /**
     * Same value as getCount, exposed for SlidingTitleLayout.Elements.
     */
    override fun getCount2() = count

    fun getCurrentPage() = currentPage

    fun getCurrentFeedItems() = getFeedPageAt(currentPage)?.getCurrentItems()

    fun getFeedPageAt(position: Int): BoardPageController? {
        // getOrNull gives null for positions outside the page list, as well as for the creation
        // page or a page without a board page.
        return (pages.getOrNull(position) as? SectionCarouselPage)?.boardPage
    }

    fun getLastPosition() = count - 1

    fun setSections(sectionList: List<Section>) {
        if (HomeCarouselLogs.logger.isEnabled) {
            HomeCarouselLogs.logger.debug("[setFavorites] " + sectionList.map { it.displayTitle })
        }

        // Example: sections A and B give pages cover(0), A(1), B(2), creation(3); each page stores
        // its index at build time.
        val pageList = ArrayList<CarouselPage>(sectionList.size + 3)

        pageList.add(SectionCarouselPage(pageList.size, FlipboardManager.instance.user.coverStories))

        sectionList.forEach {
            pageList.add(SectionCarouselPage(pageList.size, it))
        }

        sectionIds = sectionList.map { it.remoteId }

        pageList.add(BoardCreationPage(pageList.size))
        pages = pageList

        if (HomeCarouselLogs.logger.isEnabled) {
            HomeCarouselLogs.logger.debug("               -> " + pageList)
        }

        // The title strip is redrawn and viewsByPosition cleared before notifyDataSetChanged,
        // which lets getItemPosition refill the map for views the pager keeps.
        titleLayout.setElements(this)
        viewsByPosition.clear()
        notifyDataSetChanged()

        // An empty list, like the one from init, neither runs a pending refresh nor marks sections
        // as loaded.
        if (sectionList.isNotEmpty()) {
            if (pendingRefresh) {
                pendingRefresh = false
                refreshStaleSections()
            }

            sectionsLoaded = true
        }
    }

    /**
     * Returns the first page whose section matches, including the cover-stories page at 0;
     * otherwise POSITION_NONE, reporting a non-fatal only when errorIfNotFound is true.
     */
    fun indexOfSection(sectionId: String, errorIfNotFound: Boolean = true): Int {
        pages.forEachIndexed { index, page ->
            if (page is SectionCarouselPage && page.section.matchesRemoteId(sectionId)) {
                return index
            }
        }

        if (errorIfNotFound) {
            CrashReporter.recordNonFatal(RuntimeException("Section not found in Home Carousel"), "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${FavoritesManager.getCacheContents()}")
        }

        return PagerAdapter.POSITION_NONE
    }

    /**
     * Runnable posted from refreshStaleSections to hand the stale sections to SectionRefresher.
     */
    private class SectionsUpdateTask(private val sections: List<Section>) : Runnable {
        override fun run() {
            SectionRefresher.refreshSections(sections)
        }
    }

    /**
     * Lets only DESTROY events through in the lifecycle chain set up in init.
     */
    private object DestroyEventFilter : Predicate<ActivityEvent> {
        override fun test(event: ActivityEvent) = event == ActivityEvent.DESTROY
    }
}
