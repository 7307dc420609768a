/*
 * Builds and shows a confirmation dialog for the given section; confirming unfollows and removes
 * that section for the current user, passing navFrom along.
 */
package flipboard.gui.personal

import androidx.fragment.app.DialogFragment
import flipboard.activities.BaseActivity
import app.resources.StringResources
import app.util.StringFormatter
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Implements the no-argument function type, so an instance can be passed wherever a plain callback
 * is expected, and calling it shows the dialog.
 */
internal class UnfollowDialog(
        private val activity: BaseActivity,
        private val navFrom: String,
        private val section: Section
) : () -> Unit {
    override fun invoke() {
        val choiceDialog = FLChoiceDialogFragment()
        choiceDialog.setTitleRes2(StringResources.remove_subscription_alert_title)
        // The section title is formatted into the localized alert message.
        choiceDialog.setTitle(StringFormatter.format(activity.getString(StringResources.remove_subscription_alert_message), section.title))
        choiceDialog.setPositiveTextRes(StringResources.unfollow_button)
        choiceDialog.setNegativeTextRes(StringResources.cancel_button)
        choiceDialog.setListener(object : FLDialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // Only the positive button is handled by this listener.
                FlipboardManager.instance.user.unfollowAndRemoveSection(section, true, navFrom, null, null)
            }
        })
        choiceDialog.show(activity, "unfollow_confirmation")
    }
}
