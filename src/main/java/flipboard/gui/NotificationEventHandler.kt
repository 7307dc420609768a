/*
 * Acts on user events from an RxJava stream. A TopicalBoardCreated event starts createTopicalBoard
 * with the activity and the event's section, title and subtitle. An UnreadCountChangedEvent passes
 * the current user's unread count to the callback, read from FlipboardManager at that moment
 * rather than taken from the event. All other events are ignored.
 */
package flipboard.gui

import flipboard.activities.BaseActivity
import flipboard.gui.section.GroupMagazineInvites.createTopicalBoard
import flipboard.service.FlipboardManager
import flipboard.service.TargetHolder
import flipboard.service.TopicalBoardCreated
import flipboard.service.UnreadCountChangedEvent
import io.reactivex.functions.Consumer

internal class NotificationEventHandler (private val activity: BaseActivity,private  val onNotificationsCountChanged: (Int) -> Unit) : Consumer<TargetHolder> {

	override fun accept(event: TargetHolder) {
		if (event is TopicalBoardCreated) {
			createTopicalBoard(activity, event.getSection(), event.getTitle(), event.getSubtitle())
		} else if (event is UnreadCountChangedEvent) {
			onNotificationsCountChanged(FlipboardManager.instance.user.unreadCount)
		}
	}
}
