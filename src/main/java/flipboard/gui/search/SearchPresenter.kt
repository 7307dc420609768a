package flipboard.gui.search

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.ExploreView
import flipboard.gui.board.HomeCarouselActivity

/**
 * The search screen where it sits inside another screen (the tablet TOC's search dialog, the phone's Explore tab):
 * a [SearchView2], made afresh with the query of the state or arguments ([EXTRA_QUERY]) when it is shown.
 */
class SearchPresenter(private val activity: FlipboardActivity, container: ViewGroup?, private val arguments: Bundle?) {

    val view = FrameLayout(activity).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
    private var searchView: SearchView2? = null

    fun restoreState(savedState: Bundle?, navFrom: String?) {
        val query = (savedState ?: arguments)?.getString(EXTRA_QUERY)
        if (searchView == null || query != null) {
            view.removeAllViews()
            // the search icon in place of the back button: this screen is not an activity of its own to finish
            searchView = SearchView2(activity, query, true, null).also { view.addView(it.contentView) }
        }
        // a content-guide link names the Explore tab to open on
        (savedState ?: arguments)?.getString(HomeCarouselActivity.EXTRA_CONTENT_GUIDE_TAB)?.let {
            view.findViewWithTag<ExploreView>(ExploreView.TAG)?.selectGroup(it)
        }
    }

    fun release() {
        view.removeAllViews()
        searchView = null
    }

    companion object {
        const val EXTRA_QUERY = "extra_search_query"
    }
}
