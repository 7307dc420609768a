/*
 * Row wrapping one SearchResultItem, shown with the story view type.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class SearchStoryResultItem(val searchResultItem: SearchResultItem) : SearchListItem(SearchListItem.STORY)
