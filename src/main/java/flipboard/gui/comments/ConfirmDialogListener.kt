/*
 * Removes the comment once its removal dialog is confirmed, using the adapter, activity and view
 * holder held by the menu.
 */
package flipboard.gui.comments

import androidx.fragment.app.DialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter

class ConfirmDialogListener(private val menu: CommentMenuClickListener) : FLDialogListenerAdapter() {
    override fun onPositiveClick(dialog: DialogFragment) {
        menu.commentsAdapter.removeComment(menu.activity, menu.viewHolder)
    }
}
