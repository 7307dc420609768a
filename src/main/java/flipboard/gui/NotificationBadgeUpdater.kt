/*
 * Subscribes an activity to user session events and, conditionally, to thanks events, each
 * observed on the main thread and bound to the activity.
 */
package flipboard.gui

import app.util.observeOnMain
import flipboard.activities.BaseActivity
import flipboard.service.UserSession
import flipboard.util.ThanksManager
import flipboard.util.bindTo

object NotificationBadgeUpdater {
	fun bindNotifications(activity:BaseActivity, onNotificationsCountChanged:(Int) -> Unit, showFlipboardTvRedDot:( Boolean )->Unit) {
		observeOnMain(UserSession.events.events()
				.filter(UserEventFilter)
				.bindTo(activity))
				.doOnNext(NotificationEventHandler(activity, onNotificationsCountChanged))
				.subscribe()
		// Checked once at bind time; when false, showFlipboardTvRedDot is never called here and no
		// thanks subscription is made.
		if (ThanksManager.shouldShowRedDot) {
			showFlipboardTvRedDot( true)
			observeOnMain(
					ThanksManager.getThanksEvents().events()
							.bindTo(activity))
					.doOnNext(LogoutEventHandler( showFlipboardTvRedDot))
					.subscribe()
		}
	}
}
