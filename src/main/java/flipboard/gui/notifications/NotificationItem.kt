package flipboard.gui.notifications

import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * A row of the notifications lists ([NotificationsAdapter]), by [type]: 0 a notification ([item]), 1 a header
 * ([title]), 2 the loading row (fetches more when shown), 3 the "see all shared with you" row, 4 a network error.
 */
class NotificationItem private constructor(val type: Int, private val feedItem: FeedItem? = null, val title: String? = null) {

    /** The notification of a type 0 row. */
    val item: FeedItem
        get() = feedItem ?: throw IllegalStateException("A row of type $type has no notification")

    companion object {
        @JvmStatic
        fun fromFeedItem(item: FeedItem) = NotificationItem(0, item)

        @JvmStatic
        fun loadingItem() = NotificationItem(2)

        @JvmStatic
        fun loadMoreItem() = NotificationItem(3)

        /** A header asking a signed-out user to sign in to get notifications. */
        @JvmStatic
        fun signInItem() = NotificationItem(1, title = FlipboardManager.instance.appContext.getString(R.string.notifications_sign_in_prompt))
    }
}
