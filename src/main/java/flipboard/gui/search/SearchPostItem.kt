/*
 * Row pairing a feed post with the Section it belongs to, shown as a post.
 */
package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

class SearchPostItem(val section: Section, val postItem: PostItem<FeedItem>) : SearchListItem(SearchListItem.POST_ITEM)
