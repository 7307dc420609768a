/*
 * Rx Action that posts a new EmptyState to SearchAnalytics.state whenever it runs.
 */
package flipboard.gui.search

import io.reactivex.functions.Action

internal object EmptyStateAction: Action {
    override fun run() {
        SearchAnalytics.state.post(SearchAnalytics.SearchState.EmptyState())
    }
}
