package flipboard.util

import android.content.Intent
import android.view.View
import flipboard.activities.BaseActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** What the user does with items: flipping them into magazines. */
object SocialActions {

    /**
     * Flips [item] into one of the user's magazines (the flip screen, [ShareActivity]); an item whose link can't be
     * shared is opened instead, on the item screen.
     */
    @JvmStatic
    fun flipOrOpenItem(activity: BaseActivity, flipView: View?, section: Section?, item: FeedItem, navFrom: String,
                       title: String?, targetView: View?) {
        if (item.canShareUrl()) {
            activity.startActivity(Intent(activity, ShareActivity::class.java)
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL)
                .putExtra("flipboard.extra.navigating.from", navFrom))
        } else {
            activity.startActivity(NavigationHelper.createItemIntent(activity, item.id, section?.remoteId, item.isFlipmagItem, navFrom))
        }
    }

}
