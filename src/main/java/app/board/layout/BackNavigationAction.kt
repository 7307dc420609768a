/*
 * Back navigation for the section screen, which can be called as a plain function or through
 * navigateBack; both run the same logic. The destination depends on whether the manager reports
 * Briefing-Plus mode.
 */
package app.board.layout

import app.resources.R
import flipboard.service.FlipboardManager
import flipboard.util.NavigationHelper
import flipboard.util.NavigationHelper2

internal class BackNavigationAction(
    private val actionBar: SectionActionBar,
    private val controller: SectionFeedController
) : () -> Unit {

    override fun invoke() {
        navigateBack()
    }

    fun navigateBack() {
        FlipboardManager.instance.let {
            // In Briefing-Plus mode the app opens with two tracking labels. This activity then
            // sets a stack-pop/slide-out transition and finishes.
            if (it.isBriefingPlus()) {
                NavigationHelper2.openApp(actionBar.context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                controller.activity.run {
                    overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
                    finish()
                }
            } else {
                // Otherwise the home screen opens from the current activity, and this code does
                // not finish that activity.
                controller.activity.run {
                    NavigationHelper.openHome(this, "single_item_back")
                }
            }
        }
    }

}
