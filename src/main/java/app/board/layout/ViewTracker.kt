package app.board.layout

import android.view.View
import flipboard.activities.BaseActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2

/**
 * Hears the native ads of a package feed ([NativeAdHolder]): logs an ad's impression when its view starts being
 * seen, and on a tap logs the click and opens the ad's page.
 */
class ViewTracker(private val activity: BaseActivity, private val adManager: AdManager) : SectionFeedController.AdActionListener {

    /** Its row is bound: nothing to log yet. */
    override fun onAdViewed(ad: Ad, view: View) {}

    /** Its view started being seen. */
    override fun onAdShown(ad: Ad) {
        adManager.logAdClick(ad, ad.impression_tracking_urls, AdManager2.AdEvent.IMPRESSION)
    }

    /** Its view was tapped. */
    override fun onAdTapped(ad: Ad) {
        val item = ad.item ?: return
        AdManager2.logAdClick(item.clickValue, item.clickTrackingUrls, ad, false)
        AdManager2.handleAdClick(activity, null, ad, item.refersTo?.sourceURL)
    }

    /** Its view is no longer seen (the view logs how long it was). */
    override fun onAdDismissed(ad: Ad) {}
}
