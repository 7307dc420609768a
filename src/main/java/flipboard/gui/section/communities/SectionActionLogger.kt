package flipboard.gui.section.communities

import android.content.Intent
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.ActionPopupMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The actions on a section that its tile's menu offers, each logged as a usage event when chosen. */
object SectionActionLogger {

    /** Adds sharing [section] to [menu], and unfollowing it when [addUnfollow] (else the caller offers that). */
    @JvmStatic
    fun addSectionActions(menu: ActionPopupMenu, activity: BaseActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, addUnfollow: Boolean) {
        menu.addItem(R.string.share_section_button) {
            val text = activity.getString(R.string.share_package_story_no_section, section.displayTitle)
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            activity.startActivity(Intent.createChooser(send, section.displayTitle))
            log(UsageEvent.EventAction.share, section, navMethod, navFrom)
        }
        if (addUnfollow) {
            menu.addItem(R.string.unfollow_button) {
                FlipboardManager.instance.user.unfollowAndRemoveSection(section, true, navFrom, null, null)
                log(UsageEvent.EventAction.unfollow, section, navMethod, navFrom)
            }
        }
    }

    /** Backgrounds for tiles still without an image, taken in turn. */
    @JvmStatic
    fun getColors(): List<Int> = listOf(R.color.tile_placeholder_1, R.color.tile_placeholder_2, R.color.tile_placeholder_3, R.color.tile_placeholder_4)

    private fun log(action: UsageEvent.EventAction, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.method, navMethod)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }
}
