package flipboard.gui.search

import flipboard.model.SearchResultItem

/** A topic result shown as a tag (view type 0, [SearchResultsAdapter]'s TopicTagViewHolder). */
class TopicTagResultItem(val searchResultItem: SearchResultItem) : SearchListItem(0)
