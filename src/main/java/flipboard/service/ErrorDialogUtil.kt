package flipboard.service

import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialog

object ErrorDialogUtil {
    /** Shows an error with [title] and [message] and an OK button; with [finishOnDismiss] OK also closes [activity]. */
    @JvmStatic
    fun showErrorDialog(activity: BaseActivity, title: String?, message: String?, finishOnDismiss: Boolean) {
        val builder = FLAlertDialog.FLAlertDialogBuilder(activity)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.ok_button) { _, _ -> if (finishOnDismiss) activity.finish() }
        activity.showDialogBuilder(builder)
    }
}
