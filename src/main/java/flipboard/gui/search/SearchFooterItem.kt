/*
 * Data-free row that uses the footer view type in search lists.
 */
package flipboard.gui.search

class SearchFooterItem : SearchListItem(SearchListItem.FOOTER)
