/*
 * When the call-to-action text is tapped, deactivates the ad's video controller, logs the click
 * with the VAST click-tracking URLs, then opens the VAST click-through URL from the activity that
 * hosts the CTA view.
 */
package flipboard.gui

import android.view.View
import android.widget.TextView
import app.vast.getClickThroughUrl
import app.vast.getClickTrackingUrls
import flipboard.service.AdManager2
import flipboard.util.ActivityUtils

internal class CtaClickListener(
    private val ctaView: TextView,
    private val adView: PersistentVideoAdView,
) : View.OnClickListener {

    override fun onClick(view: View) {
        adView.videoController.setActive(false)
        AdManager2.logAdClick(
            adView.adItem.clickValue,
            getClickTrackingUrls(adView.adItem.vast),
            adView.adItem.flintAd,
            true,
        )
        AdManager2.handleAdClick(
            ActivityUtils.getActivity(ctaView),
            null,
            adView.adItem.flintAd,
            getClickThroughUrl(adView.adItem.vast)
        )
    }
}
