/*
 * Magazine row holding category, title, more-results text, expansion flag and optional extra.
 */
package flipboard.gui.search

class SearchMagazineItem(val category: String, val title: String, val moreResult: String, val isExpanded: Boolean, val extra: String? = null) : SearchListItem(SearchListItem.MAGAZINE) {
}
