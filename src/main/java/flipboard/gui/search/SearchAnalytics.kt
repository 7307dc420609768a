/*
 * Holds the shared search event buses and submits usage events for the search flow. state carries
 * screen states (empty, loading, or results with their query), and eventBus carries signals such
 * as a change to recent searches. Both are singletons, so anything posted reaches every
 * subscriber. Each log method builds one UsageEvent in the search category, fills it from its
 * arguments and submits it. logReceive also adds attributes to an optional performance trace and
 * stops it.
 */
package flipboard.gui.search

import app.toolbox.events.EventBus
import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory

object SearchAnalytics {
    val state = EventBus<SearchState>()
    val eventBus = EventBus<SearchEvent>()
    /**
     * Maps the three SearchResultItem feed-type constants to short names; any other type has no
     * entry, so a lookup returns null.
     */
    val typeNames = hashMapOf(
            Pair(SearchResultItem.FEED_TYPE_TOPIC, "topic"),
            Pair(SearchResultItem.FEED_TYPE_PROFILE, "profile"),
            Pair(SearchResultItem.FEED_TYPE_MAGAZINE, "magazine"))

    sealed class SearchState {
        class EmptyState() : SearchState()
        class LoadingState() : SearchState()
        class ResultsState(val searchResultItems: List<SearchResultItem>, val query: String) : SearchState()
    }

    sealed class SearchEvent {
        class RecentSearchesChanged : SearchEvent()
    }

    /**
     * Submits a bare event with no extra fields.
     */
    fun trackEnterBar() {
        UsageEvent.create(EventAction.enter_bar, EventCategory.search)
                .submit()
    }

    fun logReceive(searchTerm: String, userInput: String, numberItems: Int, searchType: String,
            topResultOffered: Int, navFrom: String, timeSpent: Long, success: Int, trace: Trace?) {
        val event = UsageEvent.create(EventAction.receive, EventCategory.search)
        event.set(CommonEventData.search_term, searchTerm)
        // The raw text the user typed goes under item_why; the resolved term goes under
        // search_term.
        event.set(CommonEventData.item_why, userInput)
        event.set(CommonEventData.number_items, numberItems)
        event.set(CommonEventData.item_type, searchType)
        event.set(CommonEventData.top_result_offered, topResultOffered)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.time_spent, timeSpent)
        event.set(CommonEventData.success, success)
        event.submit()

        // Trace attributes take only strings, so the numbers are converted. A null trace skips
        // this block. stop runs last, so every attribute is set before the trace ends.
        trace?.run {
            putAttribute("search_term", searchTerm)
            putAttribute("search_type", searchType)
            putAttribute("number_items", numberItems.toString())
            putAttribute("nav_from", navFrom)
            putAttribute("success", success.toString())
            stop()
        }
    }

    /**
     * itemId goes under item_id. The item adds its feedType under type and its remoteid under
     * section_id.
     */
    fun logNavigate(searchTerm: String, userInput: String, itemId: Int, item: SearchResultItem,
            topResultSelected: Int, navFrom: String, timeSpent: Long) {
        val event = UsageEvent.create(EventAction.navigate, EventCategory.search)
        event.set(CommonEventData.search_term, searchTerm)
        event.set(CommonEventData.item_why, userInput)
        event.set(CommonEventData.type, item.feedType)
        event.set(CommonEventData.item_id, itemId)
        event.set(CommonEventData.section_id, item.remoteid)
        event.set(CommonEventData.top_result_selected, topResultSelected)
        event.set(CommonEventData.nav_from, navFrom)
        event.set(CommonEventData.time_spent, timeSpent)
        event.submit()
    }

    /**
     * searchTerm and userInput may be null and are handed to the event unchanged.
     */
    fun logInteract(searchTerm: String?, userInput: String?, type: String) {
        val event = UsageEvent.create(EventAction.interact, EventCategory.search)
        event.set(CommonEventData.search_term, searchTerm)
        event.set(CommonEventData.item_why, userInput)
        event.set(CommonEventData.type, type)
        event.submit()
    }
}
