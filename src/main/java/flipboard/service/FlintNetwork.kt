package flipboard.service

import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** The calls of the ad server ("Flint"), made by [AdService]. */
interface FlintNetwork {
    @GET("v3/ad/query")
    fun adQuery(
        @Query("section_id") sectionId: String,
        @Query("partner_id") partnerId: String?,
        @Query("tracking_url") trackingUrls: List<String>?,
        @Query("page_index") pageIndex: Int,
        @Query("ad_override") adOverride: String?,
        @Query("order_override") orderOverride: String?,
        @Query("impression_value") impressionValue: String?,
        @Query("impression_event") impressionEvent: String?,
        @Query("impression_timestamp") impressionTimestamp: Long?,
        @Query("pages_since_last_ad") pagesSinceLastAd: Int?,
        @Query("service") service: String?,
        @Query("network") network: String,
        @Query("data_saver") dataSaver: Int,
        @Query("topic") topic: String?,
        @Query("immersive") immersive: Boolean?,
        @Query("initial") initial: Boolean?,
        @Query("autoplay") autoplay: String?,
        @Query("experiment") experiments: List<String>,
        @Query("dfp_qa") dfpQa: Boolean?,
        @Query("allow_two_units") allowTwoUnits: Boolean,
        @Query("us_privacy") usPrivacy: String?
    ): Observable<FlintObject>

    @GET("v3/ad/impression")
    fun adImpression(
        @Query("impression_value") value: String,
        @Query("event") event: String,
        @Query("timestamp") timestamp: Long,
        @Query("reason") reason: String?,
        @Query("experiment") experiments: List<String>
    ): Observable<FlintObject>

    @GET("v3/ad/click")
    fun adClick(
        @Query("click_value") value: String,
        @Query("timestamp") timestamp: Long,
        @Query("experiment") experiments: List<String>
    ): Observable<FlintObject>

    @GET("v3/ad/metric")
    fun adMetric(
        @Query("metric_value") metric: String,
        @Query("timestamp") timestamp: Long,
        @Query("recorded_on") recordedOn: Long,
        @Query("page") page: Int?,
        @Query("elapsed_ms") elapsedMs: Int?,
        @Query("brand_safety") brandSafety: Int?,
        @Query("experiment") experiments: List<String>
    ): Observable<FlintObject>

    @GET("v1/promoted/collection")
    fun getAdPromotedCollection(
        @Query("id") id: CharSequence,
        @Query("ad_id") adId: CharSequence?,
        @Query("section_id") sectionId: CharSequence?,
        @Query("briefing") isFlipboardBriefing: CharSequence?
    ): Observable<FeedItemStream>
}
