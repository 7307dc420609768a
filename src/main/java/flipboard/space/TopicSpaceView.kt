/*
 * Hosts a topic page that asks SectionRefresher for the section, then shows either that section
 * or, when its first sidebar group is rendered as tabs, the first of those subsection links.
 * onCreate subscribes to the refresh result before starting the refresh, and falls back to
 * showInitial when no refresh starts or no tab links come back. showSection is the one place that
 * swaps the inner page: it destroys the previous BoardPageController and builds either a
 * SectionFeedController or a SectionView wrapped in a pull-to-refresh layout, then stores it in
 * pageView. Lifecycle, visibility and save calls are forwarded to pageView, while scroll and flip
 * listeners slide the subsections bar and drive visibilityCallback.
 */
package flipboard.space

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.board.layout.SectionFeedController
import app.experiments.core.startup.AppInitializer
import app.resources.R
import app.usage.UsageTracker
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import flipboard.activities.BaseActivity
import flipboard.gui.RefreshLayout
import flipboard.gui.board.BoardPageController
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtils
import flipboard.util.FeedItemUtil
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class TopicSpaceView (
    private val activity: BaseActivity,
    private val model: SectionFeedController.SectionState,
    private val section: Section,
    private val navFrom: String,
    private val parentSection: Section? = null,
    private val feedItem: FeedItem? = null,
    private val fullscreen: Boolean,
    private val isCarousel: Boolean,
    private val refreshOffset: Int,
    private val attachFlipView: Boolean,
    private val visibilityCallback: ((Boolean) -> Unit)? = null,
) : BoardPageController {
    @SuppressLint("InflateParams")
    val contentView = LayoutInflater.from(activity).inflate(R.layout.topic_space, null) as ViewGroup
    private val sectionContainer: ViewGroup = contentView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    private val subsectionsBar = contentView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar).apply {
        setShowUnderline(!isCarousel)
    }
    private val loadingIndicator: ProgressBar = contentView.findViewById<ProgressBar>(R.id.topic_space_loading)
    private val wideLayout = AppInitializer.isWideLayout()
    /**
     * The active inner page. Only showSection replaces it, after hiding and destroying the old
     * one.
     */
    private var pageView: BoardPageController? = null
    /**
     * Section currently shown, compared in showSection so that asking for the same section again
     * scrolls back instead of rebuilding.
     */
    private var currentSection: Section? = null
    /**
     * Last value passed to setVisible, applied to every page that showSection creates later so a
     * new page matches the host's visibility.
     */
    private var selected = false
    /**
     * Vertical offset of the subsections bar in pixels, held between minus the bar height and 0.
     */
    private var flipProgress = 0f
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Scrolling down (positive dy) slides the bar up. With a 120px bar, dy 50 gives -50,
            // then dy 100 gives -150, clamped to -120 (fully hidden), then dy -30 gives -90.
            flipProgress = (flipProgress - dy).coerceIn(-subsectionsBar.height.toFloat(), 0f)
            subsectionsBar.translationY = flipProgress
        }
    }

    init {
        if (isCarousel) {
            // In a carousel the bar is pushed down by the carousel title bar height so the two do
            // not overlap.
            subsectionsBar.layoutParams = (subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            }
        }
        loadingIndicator.indeterminateDrawable.setColorFilter(AppUtils.getColor(activity, R.color.brand_red), PorterDuff.Mode.SRC_IN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Serialized so emissions from any thread are delivered in order. It is subscribed below
        // before the refresh starts, because a PublishSubject does not replay earlier results to
        // late subscribers.
        val sectionsSubject: Subject<List<Section>> = PublishSubject.create<List<Section>>().toSerialized()
        AppUtils.observeOnMain(sectionsSubject).doOnNext {
            // Subsections come from the first sidebar group rendered as tabs
            val topicPeeks = it.getOrNull(0)?.sidebarGroups?.firstOrNull {
                it.renderHints.any { it.type == "tabs" }
            }?.items?.mapNotNull(FeedItem::toValidSectionLink)
            // With no tab links, the original section is shown as a single page.
            if (topicPeeks.isNullOrEmpty()) {
                showInitial(savedInstanceState)
            } else {
                val first = topicPeeks[0]
                // Wide carousel layouts show the tabs bar, other wide layouts show only the first
                // subsection as a feed, and narrow layouts hide the bar and pass the whole link
                // list to SectionView.
                if (wideLayout) {
                    if (isCarousel) {
                        subsectionsBar.setSubsections(topicPeeks, first.remoteId) { selectedSubsection ->
                            val s = Section.fromLink(selectedSubsection)
                            showSection(s, true, true, true)
                        }
                        // Posted so it runs on a later main-thread pass, after setSubsections,
                        // since showSection reads subsectionsBar.height for the new
                        // SectionFeedController.
                        subsectionsBar.post {
                            val s = Section.fromLink(first)
                            showSection(s, true, false, true)
                        }
                    } else {
                        val s = Section.fromLink(first)
                        showSection(s, false, false, true)
                    }
                } else {
                    subsectionsBar.visibility = View.GONE
                    val s = Section.fromLink(first)
                    showSection(s, true, false, false, list = topicPeeks)
                }
            }
        }.doFinally {
            // doFinally runs on completion, error or disposal, so the loading indicator is removed
            // in each case.
            loadingIndicator.visibility = View.GONE
            contentView.removeView(loadingIndicator)
        }.subscribe(DisposableSubscriber())
        // A false result means no refresh was started and no sections will arrive on the subject,
        // so the section is shown directly.
        if (!SectionRefresher.refresh(listOf(section), false, 0, resultSubject = sectionsSubject)) {
            showInitial(savedInstanceState)
        }
    }

    override fun onDestroy() {
        pageView?.onDestroy()
    }

    /**
     * With no page yet, the view counts as being on its first page.
     */
    override fun isOnFirstPage() = pageView?.isOnFirstPage() ?: true

    override fun getCurrentSection() = currentSection

    override fun getCurrentItems() = pageView?.getCurrentItems()

    override fun scrollToFirstPage() {
        pageView?.scrollToFirstPage()
    }

    override fun onResume() {
        pageView?.onResume()
    }

    private fun showInitial(savedInstanceState: Bundle?) {
        subsectionsBar.visibility = View.GONE
        section.let {
            // The feed-style page is used on wide layouts and for bundles, standalone topics or
            // sections with an nglFeedConfig. Otherwise the flip-based SectionView is used.
            showSection(it, false, false, wideLayout || it.isBundle || FeedItemUtil.isStandaloneTopic(it) || it.nglFeedConfig != null, savedInstanceState)
        }
    }

    private fun showSection(newSection: Section, isInitial: Boolean, isSubtab: Boolean, useSectionFeed: Boolean, savedInstanceState: Bundle? = null, list: List<ValidSectionLink>? = null) {
        if (currentSection != newSection) {
            currentSection = newSection
            sectionContainer.removeAllViews()
            // The old page is hidden and destroyed before the new one is built, so two pages never
            // run at once.
            pageView?.let {
                it.setVisible(false, false)
                it.onDestroy()
            }
            // Pages opened from a subsection tab report "subtab" as their navigation source.
            val navFromValue = if (isSubtab) "subtab" else navFrom
            val (view: View, page: BoardPageController) = if (useSectionFeed) {
                // A top-level feed resets the bar: the listener leaves the old page, the offset
                // goes back to 0 and the bar animates back into view.
                if (isInitial) {
                    (pageView as? SectionFeedController)?.removeOnScrollListener(scrollListener)
                    flipProgress = 0f
                    subsectionsBar.animate().translationY(0f).setDuration(200).start()
                }
                // The outer section is passed as the parent only for top-level pages, so
                // subsection pages are not tied to it.
                val page = SectionFeedController(activity, model, newSection, navFromValue, fullscreen, isCarousel, isInitial, subsectionsBar.height, if (isInitial) section else null, parentSection, feedItem)
                page.onCreate(null)
                if (isInitial) {
                    page.addOnScrollListener(scrollListener)
                }
                page.getRootView() to page
            } else {
                (pageView as? SectionView)?.pager?.let {
                    it.removeOnFlipProgressListener(::onFlipProgressChanged)
                    it.removeOnPageChangedListener(::onPageSelected)
                }
                // Picking a link inside the SectionView rebuilds through showSection as a subtab
                // and keeps the same link list.
                val page = SectionView(navFromValue, if (isInitial) section else null, parentSection, feedItem, true, newSection, list,
                    {
                        val s = Section.fromLink(it)
                        showSection(s, true, true, false, list = list)
                    }, !isCarousel && list == null, FlipboardManager.instance.user.isLoggedIn && !newSection.isExternal,
                    fullscreen, isInitial || isCarousel, isCarousel, false, getActivity = { activity }
                )
                page.pager.addOnFlipProgressListener(::onFlipProgressChanged)
                page.pager.addOnPageChangedListener(::onPageSelected)
                page.pager.setBlockParentTouchesAfterFirstPage(true)
                page.onCreate(savedInstanceState)
                if (attachFlipView) {
                    activity.setFlipView(page.pager)
                }
                val swipe = RefreshLayout(activity)
                // The spinner starts at refreshOffset and ends at that offset plus the carousel
                // pull-to-refresh offset.
                swipe.setProgressViewOffset(false, refreshOffset, activity.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset) + refreshOffset)
                swipe.setColorSchemeResources(R.color.brand_red)
                swipe.setOnRefreshListener {
                    val event = UsageTracker.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, newSection)
                    event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
                    event.submit()
                    // If no refresh starts, no fetch events will follow to clear the spinner, so
                    // it is cleared here.
                    if (!SectionRefresher.refresh(newSection, false)) {
                        swipe.isRefreshing = false
                    }
                }
                swipe.addView(page.contentView)
                // Load-more fetches are filtered out, so paging further into the feed does not
                // trigger the pull-to-refresh spinner.
                ActivityUtils.bindTo(newSection.itemEventBus.events(), swipe).filter {
                    !it.isLoadMore
                }.let {
                    AppUtils.observeOnMain(it)
                }.doOnNext {
                    when (it) {
                        is Section.FetchEvent.FetchReset -> swipe.isRefreshing = true
                        is Section.FetchEvent.FetchEnded,
                            is Section.FetchEvent.FetchError -> swipe.isRefreshing = false
                        else -> {}
                    }
                }.subscribe(DisposableSubscriber())
                swipe to page
            }
            // Both -1 values are MATCH_PARENT, so the page fills the container.
            sectionContainer.addView(view, -1, -1)
            page.setVisible(selected, false)
            pageView = page
        } else if (!isOnFirstPage()) {
            scrollToFirstPage()
        }
    }

    override fun saveState() = pageView?.saveState()

    override fun setVisible(isVisible: Boolean, force: Boolean) {
        selected = isVisible
        pageView?.setVisible(isVisible, force)
    }

    private fun onFlipProgressChanged(ratio: Float, currentIndex: Int, positionOffsetPx: Int) {
        // Snap values very close to the ends so the callback sees exact 0 or 1
        val position = when {
            // Snapping makes the exact comparisons below work. For example, 0.0005 becomes 0 and
            // 0.9995 becomes 1.
            ratio < 0.001 -> 0f
            ratio > 0.999 -> 1f
            else -> ratio
        }
        // An offset of 0 means the flip has settled, and the callback gets false only when fully
        // flipped (1). Mid-flip from the first page, it gets false only at exactly 0.
        if (positionOffsetPx == 0) {
            visibilityCallback?.invoke(position != 1f)
        } else if (currentIndex == 0) {
            visibilityCallback?.invoke(position != 0f)
        }
    }

    private fun onPageSelected(position: Int, offset: Boolean) {
        // Settling on the first page with no offset always reports false.
        if (!offset && position == 0) {
            visibilityCallback?.invoke(false)
        }

        // Past the first page the pager becomes the activity's flip view. On the first page the
        // flip view is cleared.
        if (position > 0) {
            activity.setFlipView((pageView as? SectionView)?.pager)
        } else {
            activity.setFlipView(null)
        }
    }
}
