package flipboard.gui

import android.view.View
import android.widget.TextView
import app.vast.clickThroughUrl
import app.vast.clickTrackingUrls
import flipboard.service.AdManager2
import flipboard.util.ActivityUtils

internal class CtaClickListener(
    private val ctaView: TextView,
    private val adView: PersistentVideoAdView,
) : View.OnClickListener {

    override fun onClick(view: View) {
        adView.videoController.setActive()
        AdManager2.logAdClick(
            adView.adItem.clickValue,
            adView.adItem.vast.clickTrackingUrls,
            adView.adItem.flintAd,
            true,
        )
        AdManager2.handleAdClick(
            ActivityUtils.getActivity(ctaView),
            null,
            adView.adItem.flintAd,
            adView.adItem.vast.clickThroughUrl
        )
    }
}
