/*
 * Data-free row that uses the divider view type in search lists.
 */
package flipboard.gui.search

class SearchDividerItem : SearchListItem(SearchListItem.DIVIDER)
