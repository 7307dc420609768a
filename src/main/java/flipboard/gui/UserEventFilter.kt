/*
 * Lets through only TopicalBoardCreated and UnreadCountChangedEvent, the two event types that
 * NotificationEventHandler acts on.
 */
package flipboard.gui

import flipboard.service.TargetHolder
import flipboard.service.TopicalBoardCreated
import flipboard.service.UnreadCountChangedEvent
import io.reactivex.functions.Predicate

internal object UserEventFilter : Predicate<TargetHolder> {
	override fun test(it: TargetHolder): Boolean {
		return it is TopicalBoardCreated || it is UnreadCountChangedEvent
	}
}
