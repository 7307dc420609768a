/*
 * Row wrapping one SearchResultItem, shown with the topic view type.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class SearchTopicResultItem(val searchResultItem: SearchResultItem) : SearchListItem(SearchListItem.TOPIC)
