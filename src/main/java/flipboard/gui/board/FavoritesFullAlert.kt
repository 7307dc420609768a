/*
 * Shows an education sheet saying the favorites are full for the given channel, whose primary
 * button opens the favorites reorder dialog and whose secondary button is labeled not now.
 */
package flipboard.gui.board

import app.resources.R
import app.util.StringFormatter
import flipboard.activities.BaseActivity
import flipboard.gui.EduSheetDialogBuilder
import flipboard.toolbox.usage.UsageEvent.MethodEventData

object FavoritesFullAlert {

    @JvmStatic
    fun showFullAlert(activity: BaseActivity, channelName: String) {
        val title = activity.getString(R.string.favorites_full_alert_title)
        val message = StringFormatter.format(
                activity.getString(R.string.favorites_full_alert_message_format), channelName)
        val builder = EduSheetDialogBuilder.createFromText(activity, title, message)
        builder.setPrimaryAction(R.string.favorites_full_edit_home_button_title) {
            // The reorder dialog is built only when the primary button is tapped, with
            // favorites_full passed as its usage event data.
            FavoritesReorderDialog(activity, MethodEventData.favorites_full).showDialog()
        }
        builder.setSecondaryAction(R.string.not_now_button)
        builder.show()
    }
}
