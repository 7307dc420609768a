package flipboard.gui

import app.util.observeOnMain
import flipboard.activities.BaseActivity
import flipboard.service.User
import flipboard.util.ThanksManager
import flipboard.util.bindTo

object NotificationBadgeUpdater {
	fun bindNotifications(activity:BaseActivity, onNotificationsCountChanged:(Int) -> Unit, showFlipboardTvRedDot:( Boolean )->Unit) {
		observeOnMain(User.eventBus.events()
				.a(UserEventFilter)
				.bindTo(activity))
				.c(NotificationEventHandler(activity, onNotificationsCountChanged))
				.l()
		if (ThanksManager.shouldShowRedDot()) {
			showFlipboardTvRedDot( true)
			observeOnMain(
					ThanksManager.getThanksEvents().observable())
					.c(LogoutEventHandler( showFlipboardTvRedDot))
					.l()
		}
	}
}
