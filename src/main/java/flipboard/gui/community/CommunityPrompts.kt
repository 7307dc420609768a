package flipboard.gui.community

import flipboard.activities.BaseActivity
import flipboard.service.Section

/** Asks a user who isn't a member of the group [Section] to join it before they post ([navFrom]: what they tried): name, bio and avatar first, then the join. */
object CommunityPrompts {
    fun show(activity: BaseActivity, section: Section, navFrom: String) {
        val joinView = CommunityGroupJoinView(activity, section, navFrom) {
            section.meta.isMember = true
            activity.bottomSheet.dismissSheet()
        }
        activity.bottomSheet.showWithSheetView(joinView.contentView)
    }
}
