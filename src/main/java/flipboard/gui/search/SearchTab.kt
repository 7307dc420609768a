package flipboard.gui.search

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.Restorable

/** The Explore tab of the phone home: the [SearchPresenter], first shown with the activity's saved state. */
class SearchTab(activity: FlipboardActivity, container: ViewGroup, private var savedState: Bundle?) : Restorable {
    private val presenter = SearchPresenter(activity, container, savedState)

    override fun getView(): View = presenter.view

    override fun restoreState(savedState: Bundle?, key: String?) {
        presenter.restoreState(savedState ?: this.savedState, key)
        this.savedState = null
    }

    /** The tab is left: the query is dropped. */
    override fun refresh() {
        presenter.release()
    }

    /** The tab is tapped again, or opened by a link with [args] (e.g. a query): shows the search afresh. */
    fun onSelected(args: Bundle?) {
        presenter.release()
        presenter.restoreState(args, "bottom_nav")
    }
}
