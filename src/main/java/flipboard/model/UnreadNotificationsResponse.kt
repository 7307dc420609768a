package flipboard.model

// Minimal (helper A owns flipboard.model): unread notification counts, in all and by section remoteid.
class UnreadNotificationsResponse : FlapObjectResult<Any>() {
    var unreadCount: Int = 0
    var counts: Map<String, Int>? = null

    fun getUnreadCount(remoteId: String?): Int = counts?.get(remoteId) ?: 0
}
