/*
 * Handles the server reply to removing an item from a magazine. On success it marks the section
 * for a forced refresh, announces the item as hidden and records a local flip. On failure it shows
 * an error dialog.
 */
package flipboard.util

import common.resources.R
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession

class RemoveFromMagazineCallback(private val section: Section, private val item: FeedItem, private val activity: BaseActivity) : FlapClient.Callback<Map<String, *>> {

    override fun onSuccess(result: Map<String, *>) {
        if (FeedLogs.sectionItems.isEnabled) {
            FeedLogs.sectionItems.d("item succesfully removed from magazine: $result")
        }
        // A forced refresh makes the section reload instead of keeping the removed item.
        section.setForceRefresh(true)
        // The ItemHiddenEvent carries the removed-item text and is posted from the main thread
        // rather than the callback's thread.
        FlipboardManager.instance.postOnMainThread(Runnable { FlipboardManager.instance.user.hideBus.post(UserSession.ItemHiddenEvent(item, R.string.hidden_item_text_removed)) })
        FlipboardManager.instance.user.recordLocalFlip(false)
    }

    override fun onError(message: String) {
        if (FeedLogs.sectionItems.isEnabled) {
            FeedLogs.sectionItems.d("failure removing item from magazine: $message")
        }
        SocialActions.getFlipboardManager().postOnMainThread(Runnable { activity.dialogHelper.showError(activity.getResources().getString(R.string.flip_error_delete_failed)) })

    }
}
