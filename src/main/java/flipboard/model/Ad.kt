package flipboard.model

import common.model.BaseModel

/** An ad as the ad server sends it. */
class Ad : BaseModel() {
    var ad_id: String? = null
    @JvmField
    var ad_type: String? = null
    @JvmField
    var sub_type: String? = null
    @JvmField
    var impression_tracking_urls: List<String>? = null
    var click_value: String? = null
    var click_tracking_urls: List<String>? = null
    var metric_values: AdMetricValues? = null
    var companion_ads: CompanionAds? = null
    var vendor_verification_scripts: List<VendorVerification>? = null

    /** The item a native ad shows in the feed. */
    @JvmField
    var item: FeedItem? = null
    /** The images a full-page ad can show, in several sizes. */
    var assets: List<Asset>? = null
    /** The value reported back to the ad server with an impression. */
    var impression_value: String? = null
    @JvmField
    var min_pages_before_shown: Int = 0
    @JvmField
    var min_items_before_shown: Int = 0
    /** How long, in seconds after it was received, the ad may still be shown; 0: no limit. */
    var expiration_seconds: Long = 0
    /** The floor price of the ad, when the server sets one. */
    @JvmField
    var flcpm: Float? = null
    /** Clicks open the click URL in its own app rather than in the browser. */
    @JvmField
    var deeplink_clicks: Boolean = false

    // Kept by the app, not sent by the server.
    @JvmField
    @Transient
    var impressionLogged: Boolean = false
    /** Why the ad is shown (e.g. "brand_safety_retry"), sent along with its impression. */
    @JvmField
    var impressionReason: String? = null
    /** The page index the ad is placed at. */
    var page: Int = 0
    /** When the ad was received (ms). */
    var time: Long = 0
    /** How long the request for the ad took (ms). */
    var loadingTime: Long = 0

    val impressionValue: String?
        get() = impression_value

    fun isNoAd(): Boolean = ad_type == TYPE_NO_AD

    fun isNative(): Boolean = ad_type == TYPE_NATIVE

    fun isExpired(now: Long): Boolean = expiration_seconds > 0 && now - time > expiration_seconds * 1000

    /**
     * The largest asset that fits in [width] x [height]; when none fits and [allowLarger], the smallest one.
     */
    fun getBestAssetToDisplay(width: Int, height: Int, allowLarger: Boolean): Asset? {
        val all = assets ?: return null
        return all.filter { it.width <= width && it.height <= height }.maxByOrNull { it.width * it.height }
            ?: if (allowLarger) all.minByOrNull { it.width * it.height } else null
    }

    /** One image of a full-page ad. */
    class Asset {
        @JvmField
        var url: String? = null
        var width: Int = 0
        var height: Int = 0
    }

    /** The ad's place (1-based) among the ads the server sends for a feed. */
    var position: Int = 0

    /** A DFP ad shown on a page of its own next to this one, once loaded. */
    /** The ad's creative brings its own Open Measurement script (the app starts no session of its own). */
    var opensdk_preembedded: Boolean = false

    /** A stand-in that sends the request on to the DFP ad network (its item is a "dfp-redirect"). */
    val isDfpMediationAd: Boolean
        get() = sub_type == "dfp_redirect" || item?.isDfpRedirect() == true

    @Transient
    var dfp_companion_ad: flipboard.service.AdManager2.AdHolder? = null
    /** Whether the DFP custom template ad it stands for plays a video (null when it has none). */
    val isDfpVideoAd: Boolean?
        get() = (item?.refersTo ?: item)?.getDfpNativeCustomTemplateAd()?.videoController?.hasVideoContent()
    /** The video of a video ad: its URL, metric URLs and whether it is shot upright. */
    class VideoInfo {
        var url: String? = null
        var metric_values: AdMetricValues? = null
        var vertical: Boolean = false
    }

    /** Where the advertiser's brand-safety keys are (the sites and words it keeps its ad away from), if it has them. */
    var brand_safety_url: String? = null

    companion object {
        const val TYPE_NO_AD = "no-ad"
        const val TYPE_NATIVE = "native"
    }
}
