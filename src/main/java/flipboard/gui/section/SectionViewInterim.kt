package flipboard.gui.section

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.util.observeOnMain
import flipboard.activities.BaseActivity
import flipboard.flip.FlipListener
import flipboard.flip.FlipView
import flipboard.gui.board.BoardPageController
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.service.SectionRefresher
import io.reactivex.disposables.Disposable

/*
 * INTERIM stand-in for the first-commit SectionView.kt, which stays in src/main/out-list.txt until its
 * closure (Paginator, SectionScrubber, SectionPagerAdapter, PullToRefreshPage, SimilarArticles, …) is in the
 * build. Same constructor; shows the section's items one per flip page (title and text, a tap opens the item),
 * without templates, headers, ads or the section menu. Delete this file when SectionView.kt is brought in.
 */
class SectionView(
    private val originalNavFrom: String,
    private val fromSection: Section? = null,
    trackedSection: Section?,
    item: FeedItem?,
    private val isMagazineView: Boolean,
    private val section: Section,
    private val sectionLinks: List<ValidSectionLink>? = null,
    private val onLinkSelected: ((ValidSectionLink) -> Unit)? = null,
    private val showLoadMore: Boolean,
    private val pullToRefreshEnabled: Boolean,
    private val isHidden: Boolean,
    skipSectionCovers: Boolean,
    private val trackUsage: Boolean = false,
    private var isVisible: Boolean,
    private val getActivity: () -> BaseActivity?
) : BoardPageController {
    private val flipView = FlipView(getActivity()!!)
    val contentView: View = flipView
    private var items: List<FeedItem> = section.items
    private var subscription: Disposable? = null

    private val pages = object : FlipListener() {
        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, page: Any): Boolean = view === page

        override fun getItemPosition(page: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val page = LinearLayout(container.context).apply { orientation = LinearLayout.VERTICAL }
            page.addView(TextView(container.context).apply {
                text = item.title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            })
            page.addView(TextView(container.context).apply { text = item.excerptText ?: item.text })
            page.setOnClickListener { openItem(item, it) }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }
    }

    init {
        flipView.setOrientation(FlipView.Orientation.VERTICAL)
        flipView.setAdapter(pages)
    }

    private fun openItem(item: FeedItem, view: View) {
        val activity = getActivity() ?: return
        val validItem = item.toValidItem() ?: return
        ItemOpener.openFeedItem(validItem, section, 0, activity, false, view, "layout")
    }

    fun getFlipView(): FlipView = flipView

    override fun onCreate(savedInstanceState: Bundle?) {
        subscription = section.itemEventBus.events().observeOnMain().subscribe {
            if (it is Section.FetchEvent.FetchEnded) {
                items = section.items
                pages.notifyDataSetChanged()
            }
        }
        if (items.isEmpty() && savedInstanceState == null && !section.isExternal) {
            SectionRefresher.refresh(section, true)
        }
        savedInstanceState?.let { flipView.setCurrentPage(it.getInt("page"), false) }
    }

    override fun onResume() {}

    override fun onDestroy() {
        subscription?.dispose()
    }

    override fun setVisible(visible: Boolean, force: Boolean) {
        isVisible = visible
    }

    override fun isOnFirstPage(): Boolean = flipView.currentPageIndex == 0

    override fun scrollToFirstPage() {
        flipView.setCurrentPage(0, true)
    }

    override fun getCurrentSection(): Section = section

    override fun getCurrentItems(): List<FeedItem>? = items.getOrNull(flipView.currentPageIndex)?.let { listOf(it) }

    override fun saveState(): Bundle = Bundle().apply { putInt("page", flipView.currentPageIndex) }
}
