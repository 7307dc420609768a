package flipboard.util

import app.vast.AdOptions
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.AdService
import flipboard.service.Section
import io.reactivex.Observable
import java.util.Locale

/**
 * Turns the ads the ad server sent into the ads to place. Ads come only from the app's own server here:
 * there is no ad network (DFP and its price auction) to ask, so the server's ads are placed as they are.
 */
object AdUnitUtil {

    /**
     * The first ad of [ads] that [options] allow, with the next one as its backup when [options] keep one;
     * a full-page ad gets the asset that best fits [width] x [height] (dp) when those are known.
     * Ads with brand-safety keys get them; one whose keys block the [brandSafetyKeywords] of the pages around it
     * (or whose [brandSafetyTags] mark them unsafe for it) is dropped, and the ad server hears it was not placed.
     */
    @JvmStatic
    fun createAds(ads: List<Ad>, width: Int, height: Int, fromBriefing: Boolean, allowPrefetch: Boolean, fromSlideshow: Boolean,
                  options: AdOptions, section: Section?, feedItem: FeedItem?, pageNumber: Int,
                  brandSafetyTags: Set<String>?, brandSafetyKeywords: Set<String>?, adPrepDisplay: Boolean): Observable<AdManager2.AdHolder> =
        Observable.fromIterable(ads.filter { isAllowed(it, options) })
            .concatMap { ad -> brandSafetyKeys(ad).map { keys -> Pair<Ad, BrandSafetyKeys?>(ad, keys) }.onErrorReturnItem(Pair(ad, null)).defaultIfEmpty(Pair(ad, null)) }
            .filter { (ad, keys) -> !isBlocked(ad, keys, brandSafetyTags, brandSafetyKeywords) }
            .toList()
            .flatMapObservable { allowed ->
                val (ad, keys) = allowed.firstOrNull() ?: return@flatMapObservable Observable.empty<AdManager2.AdHolder>()
                val holder = AdManager2.AdHolder(ad)
                holder.brandSafetyKeys = keys
                ad.item?.setAdHolder(holder) // the placed item knows its ad (FeedItem.flintAd)
                if (options.allowBackup) {
                    holder.backupAd = allowed.getOrNull(1)?.first
                }
                if (!ad.isNative() && width > 0 && height > 0) {
                    holder.selectAsset(width, height)
                }
                Observable.just(holder)
            }

    private fun brandSafetyKeys(ad: Ad): Observable<BrandSafetyKeys> = ad.brand_safety_url?.let { AdService.getBrandSafetyKeys(it) } ?: Observable.empty()

    private fun isBlocked(ad: Ad, keys: BrandSafetyKeys?, tags: Set<String>?, keywords: Set<String>?): Boolean {
        val words = keys?.getRegexForLanguage(Locale.getDefault().language)
        val blocked = tags.orEmpty().contains(BrandSafetyTagger.unsafeTag(ad)) || words != null && keywords.orEmpty().any { words.matcher(it).matches() }
        if (blocked) {
            ad.impressionReason = "brand_safety_dropped"
            AdManager2.logImpression(ad.impressionValue, AdManager2.AdEvent.UNPLACED, ad.impression_tracking_urls, false, ad, null)
        }
        return blocked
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

    /** The first ad-network unit of [hints] that names its id. */
    @JvmStatic
    fun getAdUnit(hints: flipboard.model.AdHints): flipboard.model.AdHints.AdUnit? = hints.units?.firstOrNull { it.unit_id != null }
}
