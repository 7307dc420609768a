package flipboard.gui.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.activities.FlipboardActivity

/** The search screen: a query box, filled from the arguments' [EXTRA_QUERY] when opened by a link. */
class SearchPresenter(private val activity: FlipboardActivity, container: ViewGroup?, private val arguments: Bundle?) {

    val view: View = LayoutInflater.from(activity).inflate(LayoutRes.search_presenter, container, false)
    private val searchBox = view.findViewById<EditText>(ResourceIds.search_edit_text)

    fun restoreState(savedState: Bundle?, navFrom: String?) {
        (savedState ?: arguments)?.getString(EXTRA_QUERY)?.let { searchBox.setText(it) }
        searchBox.requestFocus()
    }

    fun release() {
        searchBox.text = null
    }

    companion object {
        const val EXTRA_QUERY = "extra_search_query"
    }
}
