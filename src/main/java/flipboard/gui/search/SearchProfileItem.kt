/*
 * Profile row holding a category and a title, using the profile view type.
 */
package flipboard.gui.search

class SearchProfileItem(val category: String, val title: String) : SearchListItem(SearchListItem.PROFILE) {
}
