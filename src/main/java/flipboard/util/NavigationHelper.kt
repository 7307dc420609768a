package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.DetailActivity
import flipboard.activities.FirstRunActivity
import flipboard.model.FeedItem

object NavigationHelper {

    /** The first-launch activity. */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, FirstRunActivity::class.java)

    /** The first-launch activity as the start of a new task (the caller finishes itself). */
    @JvmStatic
    fun createLaunchIntent(context: Context): Intent =
        createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    /** The page of [item] (or of the url the caller adds as `detail_open_url`) inside the app. */
    @JvmStatic
    fun createDetailIntent(context: Context, item: FeedItem?, partnerId: String?, openUrl: Boolean, sectionId: String?): Intent =
        Intent(context, DetailActivity::class.java)
            .putExtra("detail_item_id", item?.id)
            .putExtra("detail_partner_id", partnerId)
            .putExtra("detail_open_url_only", openUrl)
            .putExtra("sid", sectionId)
}
