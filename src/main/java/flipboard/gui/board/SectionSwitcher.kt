package flipboard.gui.board

import androidx.appcompat.app.AlertDialog
import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** A quick list of the user's other sections to switch to from [Section]'s screen. */
object SectionSwitcher {
    fun open(activity: BaseActivity, section: Section, navFrom: String) {
        val others = FlipboardManager.instance.user.sections.filter { it.remoteId != section.remoteId }
        AlertDialog.Builder(activity)
            .setTitle(R.string.section_switcher_title)
            .setItems(others.map { it.displayTitle ?: it.remoteId }.toTypedArray()) { _, which ->
                SectionLauncher.of(others[which]).launch(activity, navFrom)
            }
            .show()
    }
}
