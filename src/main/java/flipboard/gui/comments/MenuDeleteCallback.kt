package flipboard.gui.comments

import flipboard.util.SocialActions

/**
 * Called once a comment has been flagged; blocks the comment's author.
 */
class MenuDeleteCallback(private val menu: CommentMenuClickListener) : SocialActions.FlagCommentListener {
    override fun onFlagged() {
        menu.commentsAdapter.blockCommentAuthor(menu.viewHolder.comment)
    }
}
