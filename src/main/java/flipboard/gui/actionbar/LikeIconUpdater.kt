/*
 * Refreshes the toolbar's like menu icon whenever a feed item's commentary changes, choosing the
 * icon from the item's liked state.
 */
package flipboard.gui.actionbar

import flipboard.model.ConfigService
import flipboard.model.FeedItem

class LikeIconUpdater internal constructor(private val toolbar: FLToolbar,
                               private val service: ConfigService
) : FeedItem.CommentaryChangedObserver {

    override fun onCommentaryChanged(item: FeedItem) {
        // Does nothing when the menu holds no like item.
        toolbar.menu.findItem(FLToolbar.likeMenuId)?. let {
            it.icon = toolbar.getLikeIcon(service, item.isLiked)
        }
    }
}
