package flipboard.gui.board

import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/** The overflow menus of a board's and a topic's feed. */
object BoardMenus {

    /** Personalise (a board made from a topic), edit, and add to or remove from the home. */
    fun showBoardMenu(activity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        if (!section.isBoardWithoutRoot) {
            sheet.addResourceAction(R.string.personalize_button) { BoardActions.showBoardSheet(activity, section, navMethod, navFrom) }
        }
        sheet.addResourceAction(R.string.edit_board_button) { BoardActions.showEditMenu(activity, section, navMethod, navFrom) }
        sheet.addHomeAction(activity, section, navMethod, navFrom, withDelete = false)
        sheet.show()
    }

    /** Add the topic to or remove it from the home, or make a magazine from it. */
    fun showTopicMenu(activity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = ActionSheet.create(activity)
        sheet.addHomeAction(activity, section, navMethod, navFrom, withDelete = false)
        sheet.addResourceAction(R.string.make_a_magazine_from_topic) { showCreateMagazineDialog(activity, true, navFrom, section.remoteId) }
        sheet.show()
    }
}
