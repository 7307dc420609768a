/*
 * Maps the index picked in a comment's action menu to flagging, removing, blocking or copying that
 * comment. MenuDeleteCallback and ConfirmDialogListener keep this listener and read its adapter,
 * activity and view holder later.
 */
package flipboard.gui.comments

import androidx.fragment.app.DialogFragment
import app.resources.R
import app.util.ScreenUtil
import flipboard.activities.BaseActivity
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.util.SocialActions

class CommentMenuClickListener(internal val commentsAdapter: CommentsAdapter, private val flagOption: Int, internal val viewHolder: CommentViewHolder, internal val activity: BaseActivity,
                               private val removeOption: Int, private val blockOption: Int, private val copyOption: Int) : FLDialogListenerAdapter() {

    override fun onItemClick(clickedDialog: DialogFragment, index: Int) {
        // The option indices come from the constructor rather than constants, so if two are equal
        // the first matching branch wins, and an index that matches no option does nothing.
        when (index) {
            // When flagging completes, the callback also blocks the comment's author.
            flagOption -> SocialActions.showFlagCommentDialog(
                    viewHolder.comment,
                    commentsAdapter.section,
                    commentsAdapter.feedItem,
                    activity.supportFragmentManager,
                    MenuDeleteCallback(this),
                    commentsAdapter.commentsView)
            // The comment is removed only after the positive button of this dialog is pressed.
            removeOption -> {
                FLChoiceDialogFragment().apply {
                    setTitleRes(R.string.are_you_sure)
                    setTitleRes2(R.string.remove_comment_alert_message)
                    setPositiveTextRes(R.string.remove_button)
                    setNegativeTextRes(R.string.cancel_button)
                    setListener(ConfirmDialogListener(this@CommentMenuClickListener))
                }.show(activity.supportFragmentManager, "remove_comment")
            }
            blockOption -> commentsAdapter.blockCommentAuthor(viewHolder.comment)
            copyOption -> ScreenUtil.copyToClipboard(commentsAdapter.commentsView.context, viewHolder.comment.text)
        }
    }
}
