package flipboard.gui.search

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.json.JsonParser
import app.json.TypeDescriptor
import app.util.getStringOrNull
import flipboard.activities.BaseActivity
import flipboard.gui.ExploreView
import flipboard.service.AppPrefs

/**
 * The suggestions shown before anything is typed: the recent searches that SearchView2 saves under
 * "recent_search_suggestions" (newest first), tapping one searches it again; below them the content guide ([ExploreView]).
 */
class SearchSuggestionsView(context: Context, private val onSearch: (query: String, navFrom: String) -> Unit) {

    private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    val view: View = object : LinearLayout(context) {
        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            if (visibility == View.VISIBLE) load()
        }
    }.apply {
        orientation = LinearLayout.VERTICAL
        addView(ScrollView(context).apply { addView(list) })
        (context as? BaseActivity)?.let { addView(ExploreView(it), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)) }
    }

    private fun load() {
        val json = AppPrefs.prefs.getStringOrNull("recent_search_suggestions")
        val recents = JsonParser.fromJson(json, object : TypeDescriptor<List<String>>() {}) ?: emptyList()
        list.removeAllViews()
        for (query in recents) {
            list.addView(searchRow(list.context, query) { onSearch(query, "recent_search") })
        }
    }
}

/** One tappable row of text in the suggestion and type-ahead lists. */
internal fun searchRow(context: Context, text: String?, onClick: () -> Unit): TextView = TextView(context).apply {
    val padding = (16 * resources.displayMetrics.density).toInt()
    setPadding(padding, padding / 2, padding, padding / 2)
    textSize = 16f
    this.text = text
    setOnClickListener { onClick() }
}
