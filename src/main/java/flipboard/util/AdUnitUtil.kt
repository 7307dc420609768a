package flipboard.util

import app.vast.AdOptions
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import io.reactivex.Observable

/**
 * Turns the ads the ad server sent into the ads to place. Ads come only from the app's own server here:
 * there is no ad network (DFP and its price auction) to ask, so the server's ads are placed as they are.
 */
object AdUnitUtil {

    /**
     * The first ad of [ads] that [options] allow, with the next one as its backup when [options] keep one;
     * a full-page ad gets the asset that best fits [width] x [height] (dp) when those are known.
     */
    @JvmStatic
    fun createAds(ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, allowPrefetch: Boolean, fromSlideshow: Boolean,
                  options: AdOptions, section: Section?, feedItem: FeedItem?, pageNumber: Int,
                  brandSafetyTags: Set<String>?, brandSafetyKeywords: Set<String>?, adPrepDisplay: Boolean): Observable<AdManager2.AdHolder> {
        val allowed = ads.filter { isAllowed(it, options) }
        val ad = allowed.firstOrNull() ?: return Observable.empty()
        val holder = AdManager2.AdHolder(ad)
        ad.item?.setAdHolder(holder) // the placed item knows its ad (FeedItem.flintAd)
        if (options.allowBackup) {
            holder.backupAd = allowed.getOrNull(1)
        }
        if (!ad.isNative() && width > 0 && height > 0) {
            holder.selectAsset(width, height)
        }
        return Observable.just(holder)
    }

    /** Ads with a floor price would go to the ad network's auction first; with no ad network, as [createAds]. */
    @JvmStatic
    fun createNativeAds(ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, allowPrefetch: Boolean, fromSlideshow: Boolean,
                        options: AdOptions, section: Section?, feedItem: FeedItem?, pageNumber: Int,
                        brandSafetyTags: Set<String>?, brandSafetyKeywords: Set<String>?, adPrepDisplay: Boolean): Observable<AdManager2.AdHolder> =
        createAds(ads, width, height, fromBriefing, allowPrefetch, fromSlideshow, options, section, feedItem, pageNumber,
            brandSafetyTags, brandSafetyKeywords, adPrepDisplay)

    private fun isAllowed(ad: Ad, options: AdOptions): Boolean = when {
        ad.isNoAd() -> true
        ad.item?.isVast == true -> options.allowVideo
        ad.isNative() -> options.allowNative
        else -> options.allowFullPage
    }

    // region helper-jj
    /** The first ad-network unit of [hints] that names its id. */
    @JvmStatic
    fun getAdUnit(hints: flipboard.model.AdHints): flipboard.model.AdHints.AdUnit? = hints.units?.firstOrNull { it.unit_id != null }
    // endregion helper-jj
}
