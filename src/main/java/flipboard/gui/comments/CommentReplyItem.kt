package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * List item that represents a reply to a comment.
 */
class CommentReplyItem(
        val displayComment: Commentary,
        val replyItem: FeedItem,
        val replyIndex: Int,
        val replyComment: Commentary
) : CommentListItem(CommentItemType.COMMENT)
