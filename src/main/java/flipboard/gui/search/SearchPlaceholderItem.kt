/*
 * Data-free row that uses the placeholder view type in search lists.
 */
package flipboard.gui.search

class SearchPlaceholderItem : SearchListItem(SearchListItem.PLACEHOLDER)
