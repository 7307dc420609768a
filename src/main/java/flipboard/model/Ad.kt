package flipboard.model

import common.model.BaseModel

/** An ad as the ad server sends it. */
class Ad : BaseModel() {
    var ad_id: String? = null
    @JvmField
    var ad_type: String? = null
    @JvmField
    var impression_tracking_urls: List<String>? = null
    var click_value: String? = null
    var click_tracking_urls: List<String>? = null
    var metric_values: AdMetricValues? = null
    var companion_ads: CompanionAds? = null
    var vendor_verification_scripts: List<VendorVerification>? = null

    fun isNoAd(): Boolean = ad_type == TYPE_NO_AD

    companion object {
        const val TYPE_NO_AD = "no-ad"
    }
}
