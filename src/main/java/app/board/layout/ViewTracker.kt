package app.board.layout

import android.view.View
import flipboard.activities.BaseActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2

/** Logs the ads of a package feed as their rows are shown: each ad's impression, once. */
class ViewTracker(activity: BaseActivity, private val adManager: AdManager) {
    private val shownAds = HashSet<Ad>()

    fun onRowShown(row: PackageItem, view: View) {
        val adHolder = (row as? AdItem2<*>)?.adHolder as? AdManager2.AdHolder ?: return
        if (shownAds.add(adHolder.ad)) {
            adManager.logAdClick(adHolder.ad, adHolder.ad.impression_tracking_urls, AdManager2.AdEvent.IMPRESSION)
        }
    }
}
