/*
 * Keeps a like-icon updater subscribed to a feed item only while a view is attached to a window.
 */
package flipboard.gui.actionbar

import android.view.View
import flipboard.model.FeedItem

class ObserverAttachListener internal constructor(private val item: FeedItem, private val likeIconUpdater: LikeIconUpdater) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        item.addObserver(likeIconUpdater)
    }

    /**
     * Unsubscribing on detach stops the item from holding and notifying the updater once the view
     * leaves the window.
     */
    override fun onViewDetachedFromWindow(v: View) {
        item.removeObserver(likeIconUpdater)
    }
}
