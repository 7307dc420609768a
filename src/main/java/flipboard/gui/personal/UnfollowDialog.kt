package flipboard.gui.personal

import androidx.fragment.app.DialogFragment
import app.resources.StringResources
import app.util.StringFormatter
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLDialogListenerAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section

internal class UnfollowDialog(
        private val holder: TocView.SectionsAdapter.SectionHolder,
        private val section: Section
) : () -> Unit {
    override fun invoke() {
        val choiceDialog = FLChoiceDialogFragment()
        choiceDialog.setTitleResId(StringResources.remove_subscription_alert_title)
        choiceDialog.setMessage(StringFormatter.format(holder.adapter.tocView.activity.getString(StringResources.remove_subscription_alert_message), section.title))
        choiceDialog.setPositiveButton(StringResources.unfollow_button)
        choiceDialog.setNegativeButton(StringResources.cancel_button)
        choiceDialog.setListener(object : FLDialogListenerAdapter() {
            override fun onPositiveClick(dialog: DialogFragment) {
                FlipboardManager.instance.user.unfollowAndRemoveSection(section, true, holder.adapter.tocView.navFrom, null, null)
            }
        })
        choiceDialog.show(holder.adapter.tocView.activity, "unfollow_confirmation")
    }
}
