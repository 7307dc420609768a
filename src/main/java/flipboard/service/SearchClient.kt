package flipboard.service

import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SectionSearchResponse
import io.reactivex.Observable

/** The search calls of the Flap API, as the search screen ([flipboard.gui.search.SearchView2]) uses them. */
class SearchClient(private val network: FlapNetwork) {

    /** The quick results shown while typing ([type] is "autosuggest"). */
    fun typeaheadSearch(query: String, type: String): Observable<SectionSearchResponse> =
        network.sectionSearch(query, null, type).map { it.checked() }

    /** A full search: the results by category (top result, topics, magazines, people, stories …). */
    fun search(query: String): Observable<List<SearchResultCategory>> =
        network.sectionSearch(query, null, null).map { it.checked().categories.orEmpty() }

    /** The next results of one category, [moreResult] being what its category's `moreResult` named. */
    fun moreResults(query: String, moreResult: String): Observable<List<SearchResultCategory>> =
        network.sectionSearch(query, moreResult, null).map { it.checked().categories.orEmpty() }

    /** The feeds of other services (social networks, RSS) matching [query]. */
    fun socialSearch(query: String): Observable<List<SearchResultItem>> =
        network.socialSearch(query).map { it.checked().searchResultItems }

    private fun SectionSearchResponse.checked(): SectionSearchResponse =
        if (success) this else throw java.io.IOException(errormessage ?: "Search failed ($errorcode)")
}
