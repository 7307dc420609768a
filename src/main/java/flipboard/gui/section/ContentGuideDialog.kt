package flipboard.gui.section

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/** The parts of [navSection] ([entries]) to choose from, [section] (the one shown) checked; a choice goes to [onEntryClick]. */
class ContentGuideDialog(private val activity: Activity, private val section: Section, private val navSection: Section,
                         private val entries: List<ValidSectionLink>, private val onEntryClick: ((ValidSectionLink) -> Unit)?) {
    fun show() {
        val titles = entries.map { it.title ?: it.remoteId }.toTypedArray()
        AlertDialog.Builder(activity)
            .setTitle(navSection.title)
            .setSingleChoiceItems(titles, entries.indexOfFirst { it.remoteId == section.remoteId }) { dialog, which ->
                dialog.dismiss()
                onEntryClick?.invoke(entries[which])
            }
            .show()
    }
}
