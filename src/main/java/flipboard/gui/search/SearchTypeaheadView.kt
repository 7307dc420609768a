package flipboard.gui.search

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * The type-ahead list: the results that SearchView2 posts to [SearchAnalytics.state] while the user types,
 * shown while this view is attached. Tapping one searches its title.
 */
class SearchTypeaheadView(context: Context, private val onSearch: (query: String, navFrom: String) -> Unit) {

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var results: Disposable? = null

    val view: View = ScrollView(context).apply {
        addView(list)
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                results = SearchAnalytics.state.events()
                    .ofType(SearchAnalytics.SearchState.ResultsState::class.java)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { show(it) }
            }

            override fun onViewDetachedFromWindow(v: View) {
                results?.dispose()
                results = null
            }
        })
    }

    private fun show(state: SearchAnalytics.SearchState.ResultsState) {
        list.removeAllViews()
        for (item in state.searchResultItems) {
            val title = item.title ?: continue
            list.addView(searchRow(list.context, title) { onSearch(title, "typeahead") })
        }
    }
}
