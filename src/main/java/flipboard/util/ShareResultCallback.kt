/*
 * Handles the result of a share request. On success it logs, submits a share usage event, shows a
 * past-tense alert if the config supplies a title, and marks the item shared. On error it logs and
 * shows a toast.
 */
package flipboard.util

import app.usage.FeedItemUsageLogger
import flipboard.activities.BaseActivity
import flipboard.gui.ShareMessages
import flipboard.gui.ToastHelper
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class ShareResultCallback(private val item: FeedItem, private val section: Section, private val navFrom: String, private val service: ConfigService, private val activity: BaseActivity) : FlapClient.Callback<Map<String, *>> {

    override fun onSuccess(result: Map<String, *>) {
        val logger = SocialActions.getSocialLogger()
        if (logger.isEnabled) {
            logger.i("successfully shared ${item.id}")
        }
        // Items that are sections are logged under the section category and all others under item.
        val usageEvent = FeedItemUsageLogger.createUsageEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        if (item.isSection) {
            // For section items the method field carries the inner section's remoteid, which is
            // null when item.section is null.
            usageEvent.set(UsageEvent.CommonEventData.method, item.section?.remoteid)
        }
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit(true)
        val afterShareTitle = service.pastTenseShareAlertTitle()
        if (afterShareTitle != null) {
            // The dialog is posted so that it is shown from the main thread.
            SocialActions.getFlipboardManager().postOnMainThread(Runnable {
                activity.dialogHelper.show(afterShareTitle)
            })
        }
        // The item is marked shared whether or not an alert title exists.
        item.setShared()
    }

    override fun onError(message: String) {
        val logger = SocialActions.getSocialLogger()
        if (logger.isEnabled) {
            logger.w("failed to share ${item.id}: $message")
        }
        ToastHelper.show(activity, ShareMessages.getShareErrorMessage(activity, service))
    }
}
