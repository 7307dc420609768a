package flipboard.service

import app.util.rx.DisposableSubscriber
import app.vast.AdOptions
import flipboard.activities.BaseActivity
import flipboard.gui.FloatingViewCoordinator
import flipboard.model.Ad
import flipboard.util.AdUnitUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.NavigableMap
import java.util.TreeMap

/**
 * The ads of a scrolling feed (SectionFeedController): asks the ad server for the next ad past what the user has
 * seen and hands it to [tryToPlaceAd]; the feed keeps the placed ones ([getAds], by row index), which this finds
 * as they come into view, logs and cancels.
 */
class AdManager(
    activity: BaseActivity,
    val fromBriefing: Boolean,
    private val requestOptions: AdOptions,
    private val adPrepFrame: () -> Int,
    private val getAds: () -> TreeMap<Int, AdManager2.AdHolder>,
    private val tryToPlaceAd: (AdManager2.AdHolder) -> Unit
) {
    private var pendingRequest: Disposable? = null
    private var floatingViews: FloatingViewCoordinator? = null
    private val firedQuartiles = HashMap<Ad, BooleanArray>()

    private val adsEnabled: Boolean
        get() = FlipboardManager.instance.sharedPreferences.getBoolean("enable_ads", true)

    /**
     * Asks for the ad to show after [lastSeenPosition] in [section] ([width] x [height] dp), unless one is asked
     * for or waits below already ([forceRefresh] asks anyway); [brandSafety] gives the tags of the items around it.
     */
    fun requestAdFromDfp(section: Section, sectionId: String, width: Int, height: Int, lastSeenPosition: Int, drift: Int,
                         landscape: Boolean, coordinator: FloatingViewCoordinator,
                         brandSafety: (Boolean) -> Pair<Set<String>, Set<String>>, forceRefresh: Boolean) {
        if (!adsEnabled || (!forceRefresh && (pendingRequest != null || getAds().tailMap(lastSeenPosition, false).isNotEmpty()))) return
        pendingRequest?.dispose()
        val tags = brandSafety(false)
        val index = lastSeenPosition + 1 + adPrepFrame()
        val subscriber = object : DisposableSubscriber<AdManager2.AdHolder>() {
            override fun onNext(holder: AdManager2.AdHolder) {
                if (holder.ad.position <= 0) holder.ad.position = index + 1
                tryToPlaceAd(holder)
            }

            override fun onError(e: Throwable) {
                AdManager2.LOG.error("ad query for %s failed: %s", sectionId, e.toString())
            }
        }
        AdService.adQuery2(sectionId, null, null, index, null, null, null, drift.takeIf { it > 0 }, null, null,
            if (lastSeenPosition < 0) true else null, fromBriefing, false, !landscape)
            .subscribeOn(Schedulers.io())
            .flatMap { result ->
                AdUnitUtil.createAds(result.ads.orEmpty(), width, height, fromBriefing, true, false, requestOptions, section,
                    null, index, tags.first, tags.second, false)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { pendingRequest = null }
            .subscribe(subscriber)
        pendingRequest = subscriber
    }

    /** The placed ads whose rows are between [from] and [to]. */
    fun getNextAd(from: Int, fromInclusive: Boolean, to: Int, toInclusive: Boolean): NavigableMap<Int, AdManager2.AdHolder> =
        if (to < from) TreeMap() else getAds().subMap(from, fromInclusive, to, toInclusive)

    /** Stops asking for an ad, and gives up the placed ads not seen yet (after [lastSeenPosition]): their rows. */
    fun cancelAds(lastSeenPosition: Int): List<Int> {
        pendingRequest?.dispose()
        val unseen = getAds().tailMap(lastSeenPosition, false)
        unseen.values.forEach { logAdClick(it.ad, it.ad.impression_tracking_urls, AdManager2.AdEvent.UNPLACED) }
        return unseen.keys.toList()
    }

    fun cancelAllAds() {
        pendingRequest?.dispose()
        pendingRequest = null
    }

    fun reset() = cancelAllAds()

    /** Tells the ad server what became of [ad] ([event]), once. */
    fun logAdClick(ad: Ad, trackingUrls: List<String>?, event: AdManager2.AdEvent) {
        ad.impressionValue?.let { AdManager2.logImpression(it, event, trackingUrls, event == AdManager2.AdEvent.IMPRESSION, ad, null) }
    }

    /** An ad was placed in [section]: a floating ad goes over the list. */
    fun recordPlacement(holder: AdManager2.AdHolder, section: Section, coordinator: FloatingViewCoordinator) {
        holder.adViewHolder?.let { coordinator.addFloater(it, holder.ad.position); floatingViews = coordinator }
    }

    /** Takes the floating ad off the list (dismissed, or played to its end). */
    fun dismissFloatingView() {
        floatingViews?.clear()
        floatingViews = null
    }

    /** Which of [ad]'s video quartiles (start, 25, 50, 75, 100%) are already reported: kept while the ad is rebound. */
    fun checkFiredImpressions(ad: Ad): BooleanArray = firedQuartiles.getOrPut(ad) { BooleanArray(5) }
}
