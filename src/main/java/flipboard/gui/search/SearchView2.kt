/*
 * Runs a search screen that switches one ViewFlipper between four panels: suggestions, typeahead,
 * loading and tabbed results. Typed text is debounced into typeahead requests. Pressing enter, or
 * picking a suggestion or typeahead entry, runs a full search. Its categories are spread over the
 * tabs of a SearchPagerAdapter. Each tab then fills lazily when selected: social results, a
 * section feed for stories, or follow-up "more" pages. Tab contents are kept both in
 * resultAdapter.pages and in each page's adapter. Every request is timed and reported through
 * SearchAnalytics with a performance trace.
 */
package flipboard.gui.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.json.JsonSerializationWrapper
import app.json.TypeDescriptor
import app.resources.R
import app.util.ColorFilters
import app.util.StringFormatter
import app.util.getStringOrNull
import app.util.ScreenUtil
import app.util.applySchedulers
import app.util.rx.ObserverAdapter
import com.google.android.material.tabs.TabLayout
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.jakewharton.rxbinding2.widget.RxTextView
import flipboard.activities.BaseActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLSearchEditText
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.toValidItem
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.util.bindTo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * When onSectionSelected is non-null the view works as a picker: tapped results become a Section
 * handed to the callback instead of being launched, and the story tab is filled from search data
 * rather than a remote feed. With showSearchIcon the back button only shows a search icon and gets
 * no click listener.
 */
class SearchView2(
        private val activity: BaseActivity,
        query: String?,
        showSearchIcon: Boolean,
        private val onSectionSelected: ((section: Section) -> Unit)?) {
    /**
     * Inflated with no parent, so the caller must attach this view itself.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)

    private val searchInput: FLSearchEditText = contentView.findViewById(R.id.search_view_input)
    private val spinner: ProgressBar = contentView.findViewById(R.id.search_view_spinner)
    private val backButton: ImageButton = contentView.findViewById(R.id.search_view_back_button)
    private val resultFlipper: ViewFlipper = contentView.findViewById(R.id.search_view_result_view_flipper)
    /**
     * The suggestion and typeahead panels both route a chosen query, with its origin tag, into
     * search.
     */
    private val suggestionsView   = SearchSuggestionsView(activity) { query, navFrom -> search(query, navFrom) }
    private val typeaheadView     = SearchTypeaheadView(activity) { query, navFrom -> search(query, navFrom) }
    /**
     * Stays hidden except while a full search request is in flight; search shows it and its
     * doFinally hides it.
     */
    private val loadingView       = LayoutInflater.from(activity).inflate(R.layout.search_result_loading_view, null).apply {
        findViewById<FLBusyView>(R.id.search_result_loading_spinner).indeterminateDrawable.colorFilter = ColorFilters.createColorFilter(activity, R.color.brand_red)
        visibility = View.GONE
    }
    /**
     * The adapter calls back into this class for "see more" taps, item clicks and reaching the end
     * of a list.
     */
    private val resultAdapter     = SearchPagerAdapter(activity, ::seeMoreSearch, ::seeMoreNavigate, ::seeMoreSocial, ::handleOnItemClicked, ::handleOnSocialMoreItemClicked, ::reachEndOfList)
    private val resultTabView: View = LayoutInflater.from(activity).inflate(R.layout.search_result_tab_view, null)
    private val searchResultViewPager = resultTabView.findViewById<ViewPager>(R.id.search_result_tab_view_pager).apply {
        adapter = resultAdapter
    }
    private var query             = ""
    /**
     * Maps each social subcategory title to all its items; loadResults fills it and seeMoreSocial
     * removes an entry the first time its rest is shown.
     */
    private val pendingResultsByCategory = mutableMapOf<String, List<SearchListItem>>()
    /**
     * Start of the latest full search, used for the duration logged when a result is tapped.
     */
    private var searchStartMillis = System.currentTimeMillis()
    /**
     * Allows a single social fetch per search: cleared after success, set again on failure and by
     * clearResults.
     */
    private var canLoadMore       = true
    /**
     * Lets loadSection fetch the story feed; cleared after a fetch unless it failed with no items.
     */
    private var autoLoadSection   = true
    /**
     * Last trimmed text the typeahead handled, so an unchanged debounced value sends no new
     * request.
     */
    private var lastQuery         = ""
    private var searchDisposable: Disposable? = null
    /**
     * Remote id of the story section found by showResults; loadSection needs it before it can load
     * anything.
     */
    private var sectionId: String? = null
    private var section: Section? = null
    /**
     * Largest category size seen by showResults; loadMoreIfNeeded only fetches more while a page
     * is no longer than this.
     */
    private var maxItemCount      = 0
    private var sectionLoadTime   = 0L
    /**
     * Trace for the latest load-more of the story feed, distinct from the trace of the first
     * fetch.
     */
    private var searchTrace: Trace? = null
    // set when the input is changed programmatically, so the text watcher skips that change
    private var skipTextChange    = false

    init {
        // The tab strip takes its titles and selection from the pager.
        resultTabView.findViewById<TabLayout>(R.id.search_result_tab_title_tabs).setupWithViewPager(searchResultViewPager)
        // Every page starts with a single footer item before any search runs.
        clearResults()

        searchResultViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Each category has its own loader on selection; any other category loads nothing.
                when (resultAdapter.typeToCategory(position)) {
                    "social"  -> loadResults(position)
                    "profile" -> loadMoreIfNeeded(position)
                    "magazine"-> loadMoreIfNeeded(position)
                    "story"   -> loadSection(position)
                    "topic"   -> loadMoreIfNeeded(position)
                }
                val title = resultAdapter.getPageTitle(position).toString()
                // Tab taps are logged as "tap_" plus the lowercased page title.
                SearchAnalytics.logInteract(getInputText(), this@SearchView2.query, "tap_${title.lowercase()}")
            }
        })

        spinner.indeterminateDrawable.colorFilter = ColorFilters.createColorFilter(activity, R.color.brand_red)
        backButton.apply {
            colorFilter = ColorFilters.createColorFilter(activity, R.color.nav_gray)
            if (showSearchIcon) {
                setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_search_black_24px))
            } else {
                setOnClickListener { activity.finish() }
            }
        }

        // Focus and keyboard are requested at once so the user can type straight away.
        searchInput.requestFocus()
        ScreenUtil.showKeyboard(activity, searchInput, 0)

        // The order of these four views must match the ViewState indices 0 to 3, since showState
        // selects children by index.
        resultFlipper.addView(suggestionsView.view)
        resultFlipper.addView(typeaheadView.view)
        resultFlipper.addView(loadingView)
        resultFlipper.addView(resultTabView)

        showState(ViewState.SUGGESTIONS)

        // Waits 250 ms after the last keystroke. switchMap drops the running typeahead request as
        // soon as newer text arrives.
        RxTextView.textChanges(searchInput)
                .debounce(250, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .switchMap { text ->
                    val trimmed = text.toString().trim()
                    // Skips the one change made by search calling setText, so the chosen query
                    // does not trigger a typeahead.
                    if (skipTextChange) {
                        skipTextChange = false
                        Observable.empty<SectionSearchResponse>()
                    } else if (lastQuery != trimmed) {
                        lastQuery = trimmed
                        if (trimmed.isNotEmpty()) {
                            // Starts true and is set false once a response arrives; if it is still
                            // true in doFinally, no response was emitted.
                            var hasResults = true
                            spinner.visibility = View.VISIBLE
                            FlipboardManager.instance.searchClient
                                    .typeaheadSearch(trimmed, "autosuggest")
                                    .applySchedulers()
                                    .doOnNext {
                                        val searchResultItems = it.searchResultItems
                                        SearchAnalytics.state
                                                .post(SearchAnalytics.SearchState.ResultsState(searchResultItems, trimmed))
                                        // The typeahead panel is shown only after a response, so
                                        // the previous panel stays until then.
                                        showState(ViewState.TYPEAHEAD)
                                        hasResults = false
                                    }
                                    .doFinally(Action {
                                        // Reached on completion, error or cancellation without a
                                        // response; an empty result state is posted so listeners
                                        // still get a state for this text.
                                        if (hasResults) {
                                            SearchAnalytics.state
                                                    .post(SearchAnalytics.SearchState.ResultsState(listOf(), trimmed))
                                            showState(ViewState.TYPEAHEAD)
                                        }
                                        // Hides the spinner however the request ends.
                                        spinner.visibility = View.GONE
                                    })
                        } else {
                            // Clearing the input returns to the suggestions panel without a
                            // request.
                            showState(ViewState.SUGGESTIONS)
                            Observable.empty<SectionSearchResponse>()
                        }
                    } else Observable.empty<SectionSearchResponse>()
                }
                .subscribe(ObserverAdapter())

        searchInput.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Runs the search on key down only, so one press of enter searches once.
                search(searchInput.text.toString().trim(), "main_search")
            }
            // Returning false leaves the key event unconsumed for other handlers.
            false
        }

        SearchAnalytics.trackEnterBar()
        // An initial query searches at once; search then sets this.query again from the input
        // text.
        if (query != null && query.isNotEmpty()) {
            this.query = query
            search(query.trim(), "main_search")
        }
    }

    /**
     * Resets per-search state. Disposing the section subscription stops feed events of an earlier
     * search from reaching the story tab.
     */
    private fun clearResults() {
        searchDisposable?.dispose()
        searchDisposable = null
        sectionId     = null
        section       = null
        canLoadMore   = true
        autoLoadSection = true

        // Each page is reset in pages and, when its adapter exists, in that adapter too, so the
        // two stay alike.
        for (i in 0 until resultAdapter.count) {
            val ps = listOf(SearchFooterItem())
            resultAdapter.pages[i] = ps
            resultAdapter.getAdapter(i)?.setItems(ps)
        }
    }

    private fun showError() {
        activity.dialogHelper.showError(activity.resources.getString(R.string.something_wrong_error_message))
    }

    private fun startSearchTrace(): Trace = FirebasePerformance.startTrace("Time to search")

    private fun getInputText() = searchInput.text.toString()

    /**
     * Keeps at most five lowercased recent queries in preferences as JSON, newest first. For
     * example, with [a,b,c,d,e], saving c gives [c,a,b,d,e], while saving f drops e and gives
     * [f,a,b,c,d].
     */
    private fun saveRecentSearch(query: String) {
        val new = query.lowercase()
        val recentSearchJson = AppPrefs.prefs.getStringOrNull("recent_search_suggestions")
        val typeDescriptor = object : TypeDescriptor<MutableList<String>>() {}
        // A missing or blank preference starts an empty list.
        val recents: MutableList<String> = if (recentSearchJson != null && !recentSearchJson.isBlank()) {
            JsonSerializationWrapper.fromJson(recentSearchJson, typeDescriptor)!!
        } else {
            ArrayList()
        }

        if (recents.isNotEmpty()) {
            // check if the new string is in the list
            if (recents.contains(new)) {
                // if yes, remove it before inserting a new one
                recents.remove(new)
            } else if (recents.size == 5) {
                // if no and the list is full, remove the last item at the end of the list
                recents.removeAt(4)
            }
        }

        recents.add(0, new)
        AppPrefs.prefs.edit().putString("recent_search_suggestions", JsonSerializationWrapper.toJson(recents)).apply()
        // Tells listeners the recent list changed, so a panel showing it can refresh.
        SearchAnalytics.eventBus.post(SearchAnalytics.SearchEvent.RecentSearchesChanged())
    }

    // Loads the third-party results into the given tab
    private fun loadResults(position: Int) {
        // Only one fetch runs per search, guarded by canLoadMore.
        val input = searchInput.text?.trim()?.toString()
        if (input != null && canLoadMore) {
            // A divider stands in while loading and is replaced by the response or by a footer.
            setItems(position, listOf(SearchDividerItem()))
            val start = System.currentTimeMillis()
            val trace = startSearchTrace()

            FlipboardManager.instance.searchClient
                    .socialSearch(input)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(Consumer<List<SearchResultItem>> {
                        // Old subcategory lists are dropped, so seeMoreSocial only works on the
                        // current response.
                        pendingResultsByCategory.clear()
                        val items = ArrayList<SearchListItem>()
                        var resultCount = 0
                        // Drops results from the "flipboard" service and untitled ones. It sorts
                        // by descending list weight, then groups by list. groupBy keeps the order
                        // of first appearance, so the heaviest list comes first.
                        it.filter { it.service != "flipboard" && !it.title.isNullOrEmpty() }
                                .sortedWith(DescendingListWeightComparator())
                                .groupBy { it.categoryList }
                                .forEach { (categoryList, categoryItems) ->
                                    items.add(SearchSocialTitleItem(categoryList, true))
                                    // group by subcategory title
                                    categoryItems.sortedWith(DescendingWeightComparator())
                                            .groupBy { it.categoryTitle }
                                            .mapValues { it.value.map { SearchTopicResultItem(it) } }
                                            .also {
                                                // Every subcategory keeps its full list here, even
                                                // though only three items are shown now.
                                                pendingResultsByCategory.putAll(it)
                                            }
                                            .forEach { (subcategoryTitle, subcategoryItems) ->
                                                items.add(SearchSocialTitleItem(subcategoryTitle, false))
                                                // Shows at most three items per subcategory. With
                                                // five items, three are shown plus a "2 more" entry,
                                                // adding 4 to resultCount.
                                                val subList = subcategoryItems.take(3)
                                                items.addAll(subList)
                                                resultCount += subList.size
                                                val size = subcategoryItems.size
                                                if (size > 3) {
                                                    val moreTitle = StringFormatter.format(activity.resources.getString(R.string.show_n_more_results_format), size - 3)
                                                    // The more entry carries the service of the
                                                    // subcategory's last item.
                                                    val service = subcategoryItems.last().searchResultItem.service
                                                    items.add(SearchMagazineItem("social", moreTitle, subcategoryTitle, true, service))
                                                    resultCount++
                                                }
                                            }
                                }

                        // A footer item takes the place of the divider when nothing passed the
                        // filter.
                        if (items.isEmpty()) {
                            // show the no results item
                            setItems(position, listOf(SearchFooterItem()))
                        } else {
                            setItems(position, items)
                        }
                        // Revisiting the tab will not fetch again for this search.
                        canLoadMore = false
                        val time = System.currentTimeMillis() - start
                        SearchAnalytics.logReceive(getInputText(), this.query, resultCount, "third_party_search", 0, "main_search", time, 1, trace)
                    })
                    .doOnError(Consumer<Throwable> {
                        showError()
                        // After a failure the tab fetches again on its next visit.
                        canLoadMore = true
                        setItems(position, listOf(SearchFooterItem()))
                        val time = System.currentTimeMillis() - start
                        SearchAnalytics.logReceive(getInputText(), this.query, 0, "third_party_search", 0, "main_search", time, 0, trace)
                    })
                    .bindTo(searchResultViewPager)
                    .subscribe(ObserverAdapter())
        }
    }

    private fun loadSection(position: Int) {
        // Copied into a local so the null check holds for the rest of the method.
        val sectionId = this.sectionId
        if (autoLoadSection && sectionId != null) {
            val section = FlipboardManager.instance.user.getOrCreateFlipboardSection(sectionId)
            this.section = section
            // A divider marks the page as loading; the end-of-fetch handler checks for it to
            // decide on an empty result.
            setItems(position, listOf(SearchDividerItem()))
            val items = mutableListOf<PostItem<FeedItem>>()
            val trace = startSearchTrace()
            // listen to feed
            searchDisposable?.dispose()
            searchDisposable = section.itemEventBus.events()
                    .bindTo(searchResultViewPager)
                    .filter(SectionEventFilter)
                    .applySchedulers()
                    .subscribe(Consumer<Section.FetchEvent> { event ->
                        when (event) {
                            is Section.FetchEvent.FetchStarted -> {
                                // Each fetch, first or load-more, gathers its items from empty.
                                items.clear()
                            }
                            is Section.FetchEvent.ItemEmitted  -> {
                                val validItem = event.item.toValidItem()
                                // Only items that become a PostItem are kept; anything else is
                                // skipped.
                                if (validItem is PostItem<FeedItem>) {
                                    items.add(validItem)
                                }
                            }
                            is Section.FetchEvent.FetchEnded, is Section.FetchEvent.FetchError -> {
                                // replace spinner with items
                                // if nothing was loaded, show no results
                                val list = if (resultAdapter.pages[position].getOrNull(0) is SearchDividerItem && items.isEmpty()) {
                                    listOf(SearchFooterItem())
                                } else {
                                    items.map { SearchPostItem(section, it) }
                                }
                                // Replaces from the page's last index, where the loading divider
                                // or the placeholder added by reachEndOfList sits. For a page
                                // [divider] that index is 0.
                                setItemsFor(list, position, resultAdapter.pages[position].size - 1)
                                val isError = event is Section.FetchEvent.FetchError
                                // load again on the next visit only after a failed fetch without items
                                autoLoadSection = isError && items.isEmpty()
                                // Logged as 0 for a fetch error and 1 otherwise; load-mores use
                                // their own action name and trace.
                                val success = if (isError) 0 else 1
                                val action = if (event.isLoadMore) "more_article_request" else "article_search"
                                val time = System.currentTimeMillis() - sectionLoadTime
                                SearchAnalytics.logReceive(getInputText(), this.query, items.size, action, 0, "main_search", time, success, if (event.isLoadMore) searchTrace else trace)
                            }
                            else -> {}
                        }
                    })
            // The refresh reports through the itemEventBus subscription made above, so the
            // subscription must exist before this call.
            SectionRefresher.refresh(section, false)
            sectionLoadTime = System.currentTimeMillis()
        }
    }

    private fun reachEndOfList() {
        // Does nothing until loadSection has created the section.
        val section = this.section ?: return
        val position = resultAdapter.categoryToType("story")
        // only load more while the "story" tab is shown
        if (searchResultViewPager.currentItem == position && !section.isEOF()) {
            resultAdapter.getAdapter(position)?.also {
                // A placeholder is appended and saved in pages, so the end-of-fetch handler
                // replaces it through its last index.
                val list = it.appendItems(listOf(SearchPlaceholderItem()))
                resultAdapter.pages[position] = list
            }
            SectionRefresher.loadMore(section)
            sectionLoadTime = System.currentTimeMillis()
            searchTrace = startSearchTrace()
        }
    }

    // Shows the results of a search
    private fun showResults(query: String, typedQuery: String, duration: Long, from: String, categories: List<SearchResultCategory>?, trace: Trace) {
        // Picks the first tab from the query prefix: "@" goes to profile, "#" to topic, anything
        // else to the first page.
        if (query.startsWith("@")) {
            searchResultViewPager.setCurrentItem(resultAdapter.categoryToType("profile"), true)
        } else if (query.startsWith("#")) {
            searchResultViewPager.setCurrentItem(resultAdapter.categoryToType("topic"), true)
        } else {
            searchResultViewPager.setCurrentItem(0, true)
        }

        // scroll the tabs to the top
        searchResultViewPager.forEach {
            (it as RecyclerView).scrollToPosition(0)
        }

        // Cleared after the tab switch, so the selection listener's loaders run before the pages
        // reset.
        clearResults()
        var trackedResults = 0
        // Stays 0 or 1 and is passed to analytics to mark that a top_result category was present.
        var hasTopResult = 0

        if (categories != null && !categories.isEmpty()) {
            // items for the first tab
            val results = ArrayList<SearchListItem>()
            // top result might need to be inserted
            var topResultItem: SearchResultItem? = null
            for (category in categories) {
                // remember the first top result
                if (category.category == "top_result") {
                    // Only the first item of the top_result category is kept as the top result.
                    topResultItem = category.searchResultItems.firstOrNull()
                    hasTopResult = 1
                }

                val sortedItems = category.toListItems()

                // insert the top result into the category of its tab
                if (topResultItem != null
                        && SearchAnalytics.typeNames[topResultItem.feedType] == category.category) {
                    sortedItems.add(0, topResultItem.toListItem())
                    topResultItem = null
                }

                if (sortedItems.isNotEmpty()) {
                    // Counts every non-empty category, including ones without a tab.
                    maxItemCount = Math.max(maxItemCount, sortedItems.size)
                    val tabPos = resultAdapter.categoryToType(category.category)
                    val isTab = tabPos != -1
                    // The first page gets each category as a title, its items and, when more
                    // exist, one more entry.
                    results.add(SearchSocialTitleItem(category.categoryTitle, false))
                    results.addAll(sortedItems)
                    trackedResults += sortedItems.size
                    if (category.moreResult != null) {
                        // Categories with a tab get a SearchProfileItem in the first page, which
                        // leads to that tab; the others get a SearchMagazineItem that fetches more
                        // remotely.
                        results.add(if (isTab) SearchProfileItem(category.category, category.categoryTitle) else SearchMagazineItem(category.category, category.categoryTitle, category.moreResult, false))
                        trackedResults++
                    }

                    if (isTab) {
                        // story category requires remote loading
                        // other categories just set the items as normal
                        if (onSectionSelected == null && category.category == SearchResultItem.FEED_TYPE_STORY) {
                            // Outside picker mode the story tab stays empty here. Only the first
                            // item's remote id is kept, for loadSection when the tab is opened.
                            sectionId = category.searchResultItems[0].remoteid.toString()
                        } else {
                            if (category.moreResult != null) {
                                // results already copied sortedItems above, so this more entry
                                // only reaches the category's own tab.
                                sortedItems.add(SearchMagazineItem(category.category, category.categoryTitle, category.moreResult, false))
                            }
                            setItems(tabPos, sortedItems)
                        }
                    }
                }
            }

            // A top result that matched no category is placed alone on its own tab, if its type
            // has one.
            if (topResultItem != null) {
                // top result was not inserted yet, add it to the page
                val tabCategory = SearchAnalytics.typeNames[topResultItem.feedType]
                if (tabCategory != null) {
                    val topResultPos = resultAdapter.categoryToType(tabCategory)
                    if (topResultPos != -1) {
                        setItems(topResultPos, listOf(topResultItem.toListItem()))
                    }
                }
            }

            // Written last, so the combined list replaces anything set on page 0 in the loop.
            setItems(0, results)
        }

        resultAdapter.notifyDataSetChanged()

        SearchAnalytics.logReceive(query, typedQuery, trackedResults, "initial_search", hasTopResult, from, duration, 1, trace)
    }

    private fun loadMoreIfNeeded(position: Int) {
        // Runs on tab selection. The last entry, at the page's last index, is the more entry if
        // one is shown.
        val item = resultAdapter.pages[position].lastOrNull()
        val lastIndex = resultAdapter.pages[position].lastIndex
        // With 10 items plus a more entry, lastIndex is 10, so a fetch happens only if
        // maxItemCount is at least 10.
        val showMore = lastIndex <= maxItemCount
        if (item is SearchMagazineItem && showMore) {
            seeMoreSearch(item.category, item.moreResult, lastIndex)
        }
    }

    private fun seeMoreSearch(category: String, moreResult: String, currentItemCount: Int) {
        // A category without a tab puts its extra results on the first page.
        val position = resultAdapter.categoryToType(category).let {
            if (it == -1) 0 else it
        }
        val start = System.currentTimeMillis()
        val trace = startSearchTrace()
        // The query is taken from the current input, trimmed and lowercased, not from the last
        // search.
        FlipboardManager.instance.searchClient
                .moreResults(searchInput.text.toString().trim().lowercase(), moreResult)
                .applySchedulers()
                .doOnNext { categories ->
                    if (categories.isNotEmpty()) {
                        // Only the first returned category is used.
                        val category = categories[0]
                        val categoryItems = category.toListItems()
                        if (category.moreResult != null) {
                            categoryItems.add(SearchMagazineItem(category.category, category.categoryTitle, category.moreResult, false))
                        }
                        // Replaces from currentItemCount, the index of the more entry that was
                        // tapped, so new items take its slot. A new more entry is added when
                        // further pages exist.
                        setItemsFor(categoryItems, position, currentItemCount)
                    }
                    val time = System.currentTimeMillis() - start

                    SearchAnalytics.logReceive(getInputText(), this.query, categories.firstOrNull()?.searchResultItems?.size ?: 0, "more_results", 0, "main_search", time, 1, trace)
                }
                .doOnError {
                    showError()
                    val time = System.currentTimeMillis() - start
                    SearchAnalytics.logReceive(getInputText(), this.query, 0, "more_results", 0, "main_search", time, 0, trace)
                }
                .subscribe(ObserverAdapter())
    }

    // Shows the rest of a subcategory, past the three items already shown
    private fun seeMoreSocial(category: String, position: Int) {
        // Each subcategory opens once, since its entry is removed before showing.
        val items = pendingResultsByCategory[category]
        if (items != null) {
            pendingResultsByCategory.remove(category)
            // The first three items are already shown. With seven items, the last four replace the
            // more entry at the given index on the social page.
            val remaining = items.size - 3
            if (remaining > 0) {
                setItemsFor(items.takeLast(remaining), resultAdapter.categoryToType("social"), position)
            }
        }
    }

    // Converts SearchResultCategories into generic View Items
    private fun SearchResultCategory.toListItems(): MutableList<SearchListItem> {
        val items = mutableListOf<SearchListItem>()
        // skip items without a title
        items.addAll(searchResultItems
                .filter { !it?.title.isNullOrEmpty() }
                .map { it.toListItem() })
        return items
    }

    /**
     * Topic results become TopicTagResultItem, magazine results SearchStoryResultItem, and every
     * other feed type SearchTopicResultItem.
     */
    private fun SearchResultItem.toListItem(): SearchListItem {
        return when(feedType) {
            SearchResultItem.FEED_TYPE_TOPIC ->
                TopicTagResultItem(this)
            SearchResultItem.FEED_TYPE_MAGAZINE ->
                SearchStoryResultItem(this)
            else ->
                SearchTopicResultItem(this)
        }
    }

    private fun handleOnItemClicked(position: Int, searchResultItem: SearchResultItem) {
        // Outside picker mode, a keyword-search result only switches to the story tab; nothing is
        // launched or logged.
        if (onSectionSelected == null && searchResultItem.feedType == SearchResultItem.FEED_TYPE_KEYWORD_SEARCH) {
            // keyword searches switch to the 'story' tab
            searchResultViewPager.setCurrentItem(resultAdapter.categoryToType("story"), true)
            return
        }
        if (onSectionSelected != null) {
            // In picker mode a Section is built from the result's fields and handed to the
            // callback instead of being opened.
            val section = FlipboardManager.instance.user.getOrCreateSection(searchResultItem.remoteid.toString(), searchResultItem.feedType,
                    searchResultItem.title, searchResultItem.service, searchResultItem.imageURL, false)
            onSectionSelected.invoke(section)
        } else {
            SectionLauncher.createFromSearchResult(searchResultItem).launch(activity, "main_search")
        }
        val currentItem = searchResultViewPager.currentItem
        val pageTitle = resultAdapter.getPageTitle(currentItem).toString()
        val duration = System.currentTimeMillis() - searchStartMillis
        // A tap counts as a top result only at index 1 of the first page.
        val topResult = if (currentItem == 0 && position == 1) 1 else 0
        SearchAnalytics.logNavigate(getInputText(), query, position, searchResultItem, topResult, "${pageTitle.lowercase()}_tab", duration)
    }

    private fun handleOnSocialMoreItemClicked(moreType: String) {
        SearchAnalytics.logInteract(getInputText(), query, "more_$moreType")
    }

    private fun seeMoreNavigate(category: String) {
        val pos = resultAdapter.categoryToType(category)
        // Categories without a tab are ignored.
        if (pos != -1) {
            searchResultViewPager.currentItem = pos
        }
    }

    private fun search(query: String, navFrom: String) {
        ScreenUtil.hideKeyboard(activity)
        // Set before the empty check, so the typeahead will not request this text either.
        lastQuery = query
        if (query.isEmpty()) return
        searchStartMillis = System.currentTimeMillis()
        val start = searchStartMillis
        val searchTrace = startSearchTrace()
        // Records what the user typed before the input may be replaced by the chosen query;
        // analytics gets both.
        this.query = searchInput.text.toString().trim()
        // Case-insensitive, so a chosen query differing only in case leaves the input alone.
        // Otherwise the text is replaced and skipTextChange makes the watcher ignore the change.
        if (query.lowercase() != searchInput.text.toString().trim().lowercase()) {
            skipTextChange = true
            searchInput.setText(query)
        }
        // the loading screen covers the suggestions
        showState(ViewState.LOADING)
        loadingView.visibility = View.VISIBLE
        FlipboardManager.instance.searchClient
                .search(query)
                .applySchedulers()
                .doOnNext { categories ->
                    val duration = System.currentTimeMillis() - start
                    showResults(query, this.query, duration, navFrom, categories, searchTrace)
                    showState(ViewState.SEARCH_RESULTS)
                }
                .doOnError {
                    showError()
                    val duration = System.currentTimeMillis() - start
                    SearchAnalytics.logReceive(query, this.query, 0, "initial_search", 0, navFrom, duration, 0, searchTrace)
                }
                .doFinally(Action {
                    loadingView.visibility = View.GONE
                    // If the results panel never showed, for example after an error, the loading
                    // panel falls back to suggestions.
                    if (resultFlipper.displayedChild == ViewState.LOADING.index) {
                        showState(ViewState.SUGGESTIONS)
                    }
                })
                .subscribe(ObserverAdapter())
        // The query is saved as soon as the request starts, whether or not it succeeds.
        saveRecentSearch(query)
    }

    private fun showState(state: ViewState) {
        // The displayed child changes only when a different panel is asked for.
        if (resultFlipper.displayedChild != state.index) {
            resultFlipper.displayedChild = state.index
        }
    }

    /**
     * Works only when the page's adapter exists. The list returned by replaceItem becomes the
     * stored page, so pages follows the adapter.
     */
    private fun setItemsFor(items: List<SearchListItem>, position: Int, tailPosition: Int) {
        resultAdapter.getAdapter(position)?.also {
            val list = it.replaceItem(items, tailPosition)
            resultAdapter.pages[position] = list
        }
    }

    /**
     * The stored page is always updated, even when the page has no adapter yet, so later reads of
     * pages see the new items.
     */
    private fun setItems(position: Int, items: List<SearchListItem>) {
        resultAdapter.pages[position] = items
        resultAdapter.getAdapter(position)?.setItems(items)
    }

    /**
     * Indices are the ViewFlipper child positions given by the addView order in init.
     */
    private enum class ViewState(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        LOADING(2),
        SEARCH_RESULTS(3)
    }
}
