package flipboard.gui.section.item

import android.view.View
import android.widget.ImageView
import flipboard.service.ConfigSettings
import flipboard.util.ActivityUtils
import flipboard.util.NavigationHelper

/** The AdChoices icon of a native ad: a tap opens the privacy page that says why ads are shown and how to opt out. */
internal class AdChoicesClickListener(private val icon: ImageView, private val adView: FeedItemAdView) : View.OnClickListener {
    override fun onClick(view: View) {
        val url = ConfigSettings.instance.PrivacyPolicyURLString.takeIf { it.isNotEmpty() } ?: return
        NavigationHelper.openUrl(ActivityUtils.getActivity(icon), url, null, null)
    }
}
