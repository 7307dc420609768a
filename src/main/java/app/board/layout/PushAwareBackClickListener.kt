/*
 * Back click that runs full back navigation only when the screen was opened from a push
 * notification. Any other origin simply finishes the activity.
 */
package app.board.layout

import android.view.View

internal class PushAwareBackClickListener(
    private val backAction: BackNavigationAction,
    private val controller: SectionFeedController
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (controller.model.navFrom == "push_notification") {
            backAction.navigateBack()
        } else {
            controller.activity.finish()
        }
    }
}
