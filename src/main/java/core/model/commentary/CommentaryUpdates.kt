package core.model.commentary

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.service.Account

/** Whether the commentary holds a like by the user of [account]. */
fun CommentaryResult.Item.isLikedBy(account: Account): Boolean = findBy(Commentary.TYPE_LIKE, account) != null

/** Adds or removes the like of [account]; true if that changed anything. */
fun CommentaryResult.Item.updateLiked(liked: Boolean, account: Account): Boolean {
    val changed = update(Commentary.TYPE_LIKE, liked, account)
    if (changed) likeCount = maxOf(0, likeCount + if (liked) 1 else -1)
    return changed
}

/** Adds or removes the share of [account]; true if that changed anything. */
fun CommentaryResult.Item.updateShared(shared: Boolean, account: Account): Boolean {
    val changed = update(Commentary.TYPE_SHARE, shared, account)
    if (changed) shareCount = maxOf(0, shareCount + if (shared) 1 else -1)
    return changed
}

private fun CommentaryResult.Item.findBy(type: String, account: Account): Commentary? =
    commentary?.firstOrNull { it.type == type && it.service == account.service && it.userid == account.remoteId }

private fun CommentaryResult.Item.update(type: String, add: Boolean, account: Account): Boolean {
    val existing = findBy(type, account)
    if (add == (existing != null)) return false
    val list = commentary ?: ArrayList<Commentary>().also { commentary = it }
    if (add) {
        list.add(Commentary().apply {
            this.type = type
            service = account.service
            userid = account.remoteId
            authorUsername = account.username
            authorDisplayName = account.displayName
            dateCreated = System.currentTimeMillis() / 1000
        })
    } else {
        list.remove(existing)
    }
    return true
}
