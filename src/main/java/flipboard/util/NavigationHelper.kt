package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.FirstRunActivity
import flipboard.model.Ad
import flipboard.service.Section

object NavigationHelper {

    /** The first-launch activity. */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, FirstRunActivity::class.java)

    /** The first-launch activity as the start of a new task (the caller finishes itself). */
    @JvmStatic
    fun createLaunchIntent(context: Context): Intent =
        createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    /** Opens [url] (the click of [ad], when an ad's) in the app that handles it, noting the [section] it came from. */
    @JvmStatic
    fun openUrl(activity: Activity, url: String, ad: Ad?, section: Section?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        section?.let { intent.putExtra("extra_origin_section_id", it.remoteId) }
        if (ad != null) intent.putExtra("flipboard_nav_from", "advertisement")
        activity.startActivity(intent)
    }
}
