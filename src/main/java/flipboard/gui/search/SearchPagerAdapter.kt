/*
 * Supplies six swipeable search pages. Each page is a RecyclerView whose SearchResultsAdapter
 * shows the matching entry of pages. Position 0 is the top-results page, and positions 1 to 5 map
 * to story, topic, magazine, profile and social through categoryToType and typeToCategory.
 * instantiateItem takes a pooled or new list, loads that page's items and records its adapter by
 * position. destroyItem drops the adapter and returns the list to the pool. getAdapter reaches
 * live lists and returns null for pages not currently instantiated.
 */
package flipboard.gui.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.resources.StringResources
import app.toolbox.ObjectPool
import flipboard.activities.BaseActivity
import flipboard.model.SearchResultItem

class SearchPagerAdapter(
        private val activity: BaseActivity,
        private val seeMoreSearch: (searchTerm: String, category: String, pageIndex: Int) -> Unit,
        private val seeMoreNavigate: (category: String) -> Unit,
        private val seeMoreSocial: (searchTerm: String, index: Int) -> Unit,
        private val onItemClickedInTab: (position: Int, item: SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (category: String) -> Unit,
        private val reachEndOfList: () -> Unit): PagerAdapter() {
    /**
     * One item list per page, indexed by position. init fills it with empty lists so every
     * position is valid from the start. Changing an entry reaches the screen only on that page's
     * next instantiateItem or through its adapter.
     */
    val pages: MutableList<List<SearchListItem>>
    /**
     * Keeps RecyclerViews released by destroyItem so instantiateItem can reuse them, together with
     * the adapter they already hold.
     */
    private val viewPool: ObjectPool<Class<*>> = ObjectPool(1, 3)
    /**
     * Adapters of pages currently instantiated, keyed by position. An entry exists only between
     * instantiateItem and destroyItem.
     */
    private val adapters = HashMap<Int, SearchResultsAdapter>()

    /**
     * Returns -1 for any category other than the five named ones.
     */
    fun categoryToType(category: String): Int {
        return when (category) {
            "story" -> PAGE_STORY
            "topic" -> PAGE_TOPIC
            "magazine" -> PAGE_MAGAZINE
            "profile" -> PAGE_PROFILE
            "social" -> PAGE_SOCIAL
            else -> -1
        }
    }

    /**
     * Inverse of categoryToType; returns null for position 0 (the top page) and for any
     * out-of-range value.
     */
    fun typeToCategory(position: Int): String? {
        return when (position) {
            PAGE_STORY -> "story"
            PAGE_TOPIC -> "topic"
            PAGE_MAGAZINE -> "magazine"
            PAGE_PROFILE -> "profile"
            PAGE_SOCIAL -> "social"
            else -> null
        }
    }

    init {
        pages = ArrayList()
        for (i in 0 until SEARCH_PAGES) {
            pages.add(emptyList())
        }
    }

    /**
     * The adapter entry is removed first, so getAdapter stops returning a list that is leaving the
     * container. The view is then pooled for reuse and detached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        adapters.remove(position)
        viewPool.release(RecyclerView::class.java, `object`)
        container.removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val currentPageTitleResourceId = when(position) {
            PAGE_STORY -> StringResources.articles
            PAGE_TOPIC -> StringResources.search_topics_tab
            PAGE_MAGAZINE -> StringResources.search_magazines_tab
            PAGE_PROFILE -> StringResources.search_people_tab
            PAGE_SOCIAL -> StringResources.search_social_tab
            else -> StringResources.search_top_tab
        }
        // Titles are uppercased. Any position without its own case, including 0, gets the top-tab
        // title.
        return activity.resources.getString(currentPageTitleResourceId).uppercase()
    }

    fun getAdapter(position: Int): SearchResultsAdapter? {
        return adapters[position]
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Reuse a pooled list view when one is available
        var recyclerView: RecyclerView? = viewPool.acquire(RecyclerView::class.java, RecyclerView::class.java)

        // A view is built only when the pool is empty. Pooled views keep the SearchResultsAdapter
        // they were created with, which keeps the cast below valid.
        if (recyclerView == null) {
            recyclerView = RecyclerView(activity)
            recyclerView.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
            recyclerView.setAdapter(SearchResultsAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial, onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList))
        }
        val adapter = recyclerView.adapter as SearchResultsAdapter
        // Items are reset and the list scrolled to the top because a reused view may still show
        // another page's content and scroll position.
        adapter.setItems(pages[position])
        recyclerView.scrollToPosition(0)
        // Overwrites any adapter earlier recorded for this position.
        adapters.put(position, adapter)
        container.addView(recyclerView)

        return recyclerView
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page key returned by instantiateItem is the RecyclerView itself, so identity
        // comparison matches it to its view.
        return view === `object`
    }

    override fun getCount(): Int {
        return SEARCH_PAGES
    }

    /**
     * Page positions. SEARCH_PAGES is the page count, so valid positions run 0 to 5, and 0 has no
     * named constant.
     */
    companion object {
        private val PAGE_STORY = 1
        private val PAGE_TOPIC = 2
        private val PAGE_MAGAZINE = 3
        private val PAGE_PROFILE = 4
        private val PAGE_SOCIAL = 5
        private val SEARCH_PAGES = 6
    }
}
