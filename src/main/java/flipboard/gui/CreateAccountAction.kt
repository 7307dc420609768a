/*
 * Logs an anonymous-user create-account event, queues board creation from the topic on the
 * carousel view, then opens account login, clearing the queued action if login fails.
 */
package flipboard.gui

import flipboard.activities.AccountLoginActivity
import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageTracker

class CreateAccountAction(private val homeCarouselView: HomeCarouselView, private val topicInfo: TopicInfo) : Function0<Unit> {
    override fun invoke() {
        UsageTracker.logEvent(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
        // Set before the login screen opens, so the action is already in place when the result
        // callback fires.
        homeCarouselView.pendingAction = {
            homeCarouselView.createBoardFromTopic(topicInfo)
        }
        val activity = homeCarouselView.activity
        AccountLoginActivity.launch(activity, "boards", requestCode = 1337) {
            if (!it.isSuccessful) {
                // An unsuccessful login drops the queued board creation so it cannot run later.
                homeCarouselView.pendingAction = null
            }
        }
    }
}
