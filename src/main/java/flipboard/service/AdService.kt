/*
 * Builds Retrofit clients for the ad server and adapi endpoints. Ad queries, clicks, impressions,
 * metrics, promoted collections and brand-safety lookups all go through these clients. The
 * briefing client and the regular ad client are built from the same OkHttp base and share the
 * ad-parameter interceptor. They differ in how they identify the caller: the briefing client adds
 * a provider-supplied user id and a fixed version, and the regular client adds the signed-in user.
 * Each public call picks a client with getClient2, and some calls first ask an override hook,
 * whose non-null result replaces the network call. The advertising id and its limit-tracking flag
 * are fetched on early requests and kept in the object for later ones.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.experiments.Experiments
import app.json.JsonParser
import core.res.R
import app.util.AppUtils
import app.util.ScreenUtil
import flipboard.activities.SettingsFragment
import flipboard.app.PrivacyHelper
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItemStream
import flipboard.model.FlintObject
import flipboard.util.FlipLogger
import flipboard.util.ShareUtil
import flipboard.util.VideoTypeResolver
import flipboard.io.dataSaverMode
import io.reactivex.Observable
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/** Client for the ad server and adapi endpoints. */
internal object AdService {
    /**
     * Written together with advertisingId by the interceptor, and only read once advertisingId is
     * non-null.
     */
    @Volatile
    private var limitAdTracking = false

    /**
     * Counts Play Services lookups that threw. Once it reaches 3 the interceptor stops trying, and
     * later requests carry no advertising parameters.
     */
    private var failureCount = 0
    /**
     * Rotates through the comma-separated ad_override list across successive adQuery2 calls.
     */
    private var adOverrideIndex = 0
    /**
     * Read by the briefing interceptor on every request. A null provider or a null result means no
     * user_id parameter is added.
     */
    var userIdProvider: (() -> String?)? = null
    private var blockedAdProvider: (() -> Observable<FlintObject>?)? = null
    /**
     * Read on every briefing request. app_version is added only when this provider returns a
     * value.
     */
    var appVersionProvider: (() -> String?)? = null
    /**
     * Called with value and event. When it returns a non-null Observable, adImpression2 returns
     * that instead of calling the network.
     */
    private var adImpressionOverride: ((String,String) -> Observable<FlintObject>?)? = null
    private var adClickOverride: ((String) -> Observable<FlintObject>?)? = null
    @Volatile
    private var advertisingId: String? = null
    /**
     * Adds locale, device, model, udid and OS parameters to every request of the briefing and ad
     * clients. It is registered first in both chains, so the later interceptors work on the URL it
     * builds.
     */
    private val adParamsInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val httpUrl = chain.request().url.newBuilder()
                .addQueryParameter("locale", java.util.Locale.getDefault().toString())
                .addQueryParameter("device", FlipboardManager.instance.appInfo.deviceName)
                .addQueryParameter("model", Build.MODEL)
                .addQueryParameter("udid", FlipboardManager.instance.udid)
                .addQueryParameter("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")
            // When the preference is unset it falls back to the resource default. Only a true
            // value adds disable_budgeting.
            if (FlipboardManager.instance.sharedPreferences.getBoolean("disable_ad_budgeting", FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
                httpUrl.addQueryParameter("disable_budgeting", "true")
            }

            // use Google Play Services to fetch the advertising id, giving up after 3 failures
            if (advertisingId == null && failureCount < 3) {
                try {
                    // This is a blocking Play Services call made on the request's thread. Once
                    // advertisingId is non-null, later requests skip it.
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)
                    if (advertisingIdInfo != null) {
                        limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled
                        // If the info comes back without an id, the next request tries again
                        // without counting a failure.
                        advertisingId = advertisingIdInfo.id
                    }
                } catch (e: Exception) {
                    FlipLogger.MAIN.warn("Play Services not available: %-e", e)
                    ++failureCount
                }
            }
            // Without an id, neither advertising_id nor limit_ad_tracking is sent.
            if (advertisingId != null) {
                if (!limitAdTracking) {
                    httpUrl.addQueryParameter("advertising_id", advertisingId)
                } else {
                    // With limit ad tracking on, the real id is withheld and a fixed UUID built
                    // from two zero halves is sent. The flag below tells the server that tracking
                    // is limited.
                    httpUrl.addQueryParameter("advertising_id", UUID(0, 0).toString())
                }
                httpUrl.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }
            val url = httpUrl.build()
            val req = chain.request().newBuilder().url(url)
            // Only the first element of the user-agent pair is used. When it is null, the request
            // keeps whatever User-Agent header it already had.
            val uaPair = ScreenUtil.getUserAgentInfo(FlipboardManager.instance.appContext)
            val uaString = uaPair.first
            if (uaString != null) {
                val myUserAgent = ShareUtil.buildUserAgent(uaString)
                req.header("User-Agent", myUserAgent)
            }
            return chain.proceed(req.build())
        }
    }

    /**
     * Adds the signed-in user's uid and the app version to every request of the regular ad client,
     * reading both afresh each time.
     */
    private val accountInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val httpUrl = chain.request().url.newBuilder()
                    .addQueryParameter("user_id", FlipboardManager.instance.user.uid)
                    .addQueryParameter("ver", FlipboardManager.instance.appInfo.version)
                val req = chain.request().newBuilder().url(httpUrl.build())
                return chain.proceed(req.build())
            }
        }
    }

    /**
     * Marks briefing requests: it always adds isFlipboardInstalled=true, ver 0.73 and
     * user_id_type. user_id and app_version are added only when their providers return values.
     */
    private val briefingInterceptor by lazy {
        object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val httpUrl = chain.request().url.newBuilder()
                    .addQueryParameter("isFlipboardInstalled", true.toString())
                userIdProvider?.invoke()?.let {
                    httpUrl.addQueryParameter("user_id", it)
                }
                httpUrl.addQueryParameter("ver", "0.73")
                appVersionProvider?.invoke()?.let {
                    httpUrl.addQueryParameter("app_version", it)
                }
                httpUrl.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
                val req = chain.request().newBuilder().url(httpUrl.build())
                return chain.proceed(req.build())
            }
        }
    }

    /**
     * Registered last in both chains, so the URL it records already has every query parameter
     * appended.
     */
    private val trackingInterceptor = object : Interceptor  {
        override fun intercept(chain: Interceptor.Chain): Response {
            val req = chain.request()
            FlipboardManager.instance.urlTracker.trackNetworkUrl(req.url.toString())
            return chain.proceed(req)
        }
    }

    /**
     * Built from the shared client's builder, so it keeps that client's settings and adds the
     * three interceptors in order. The base URL comes from the fallback chain in
     * createRetrofitBuilder.
     */
    private val briefingNetwork: FlintNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().add(adParamsInterceptor)
        builder.interceptors().add(briefingInterceptor)
        builder.interceptors().add(trackingInterceptor)
        createRetrofitBuilder(builder.build())
                .build()
                .create(FlintNetwork::class.java)
    }
    private val adNetwork: FlintNetwork by lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        builder.interceptors().add(adParamsInterceptor)
        builder.interceptors().add(accountInterceptor)
        builder.interceptors().add(trackingInterceptor)
        createRetrofitBuilder(builder.build())
                .build()
                .create(FlintNetwork::class.java)
    }

    /**
     * Unlike the other two clients, this one has no interceptors and passes a fixed base URL, so
     * the preference fallback in createRetrofitBuilder does not apply here.
     */
    private val adApiNetwork: FlintNetwork by lazy {
        val okHttpClient = FlipboardManager.instance.networkManager.client.newBuilder().build()
        val baseUrl = "https://adapi.newsapp.example/"
        createRetrofitBuilder(okHttpClient, baseUrl)
            .build()
            .create(FlintNetwork::class.java)
    }

    /**
     * A separate client with a 10 * 1024 * 1024 = 10485760 byte disk cache in a private app
     * directory. Only getBrandSafetyKeys uses it.
     */
    private val brandSafetyClient: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkManager.client.newBuilder()
        val cacheLocation = FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE)
        builder.cache(Cache(cacheLocation, (1024 * 1024 * 10).toLong()))
        builder.build()
    }

    private fun createRetrofitBuilder(z: OkHttpClient, baseUrl: String? = null) =
            Retrofit.Builder().apply {
                    addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    client(z)
                    // if none provided, use adserver_baseurl, then the default ad server
                    val url = baseUrl
                        ?: AppUtils.getString(FlipboardManager.instance.sharedPreferences, "adserver_baseurl")
                        ?: SettingsFragment.defaultAdServerUrl()
                    baseUrl(if (!url.endsWith("/")) url + "/" else url)
                    addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(JsonParser.instance()))
            }

    /**
     * true selects the briefing client, false the regular ad client.
     */
    private fun getClient2(fromBriefing: Boolean) = if (fromBriefing) briefingNetwork else adNetwork

    /**
     * Returns the click hook's Observable when the hook is set and returns non-null. Otherwise the
     * click goes through the chosen client with the current experiment list.
     */
    @JvmStatic
    fun adClick2(value: String, blah: Long, fromBriefing: Boolean): Observable<FlintObject> {
        adClickOverride?.let {
            val r = it(value)
            if (r != null) {
                return r
            }
        }
        return getClient2(fromBriefing).adClick(value, blah, Experiments.experimentList)
    }

    @JvmStatic
    fun adImpression2(value: String, event: String, timestamp: Long, fromBriefing: Boolean, str: String?): Observable<FlintObject> {
        adImpressionOverride?.let {
            val r = it(value, event)
            if (r != null) {
                return r
            }
        }
        return getClient2(fromBriefing).adImpression(value, event, timestamp, str, Experiments.experimentList)
    }

    /**
     * Has no override hook, so it always goes to the network with the experiment list.
     */
    @JvmStatic
    fun adMetric2(metric: String, adNetwork: Long, ads: Long, impression: Int?, i_maybe: Int?, extra: Int?, fromBriefing: Boolean): Observable<FlintObject> {
        return getClient2(fromBriefing).adMetric(metric, adNetwork, ads, impression, i_maybe, extra, Experiments.experimentList)
    }

    /** adapi endpoint */
    @JvmStatic
    fun getAdPromotedCollection2(id: CharSequence, adId: CharSequence?, str2: CharSequence?, isFlipboardBriefing: CharSequence?): Observable<FeedItemStream> =
        adApiNetwork.getAdPromotedCollection(id, adId, str2, isFlipboardBriefing)

    /**
     * Gathers debug overrides, device and network state, then sends the ad query through the
     * chosen client unless the blocked-ad provider answers first.
     */
    @JvmStatic
    fun adQuery2(sectionId: String, adId: String?, types: List<String>?,
                index: Int, impressionValue: String?, str: String?, impressionTimestamp: Long?, count: Int?,
                iab: String?, systemFeedOffset: String?, bool1: Boolean?, fromBriefing: Boolean, bool_allowtwouniems: Boolean,
                enableInStreamVideo: Boolean): Observable<FlintObject> {
        var adOverride: String? = null
        FlipboardManager.instance.sharedPreferences.getString("ad_override", null)?.let { adOverrideStr ->
            val adOverrides = adOverrideStr.split(",")
            // Example: with ad_override "a,b,c" and adOverrideIndex 4, the index is 4 % 3 = 1,
            // which picks "b". The index then moves on to 5.
            adOverride = adOverrides[adOverrideIndex % adOverrides.size]
            AdManager2.LOG.debug("ad override: $adOverride")
            adOverrideIndex++
        }
        val orderOverride = FlipboardManager.instance.sharedPreferences.getString("order_override", null)
        // true only when frequency capping is disabled, otherwise null.
        val immersive: Boolean? = if (AdManager2.isFrequencyCapDisabled()) true else null
        // "never" unless autoplay is enabled and the caller allows in-stream video, in which case
        // it is null.
        val autoplay2: String? = if (VideoTypeResolver.isAutoplayEnabled() && enableInStreamVideo) null else "never"
        val networkStatus = getNetworkType()
        // The data saver mode is reported only on mobile networks. Wifi and none report 0.
        val dataSaver = if ("mobile" == networkStatus) FlipboardManager.instance.networkManager.dataSaverMode else 0
        val dfpQA: Boolean? = if (FlipboardManager.instance.sharedPreferences.getBoolean("enable_dfp_test_waterfall", false)) true else null
        // Set only where CCPA applies, otherwise null.
        val osPrivacyIdentifier = if (PrivacyHelper.isCcpaApplicable()) PrivacyHelper.getCcpaStrings() else null
        // When all three impression arguments are non-null, the impression hook is called with
        // value and str before the query is built.
        adImpressionOverride?.let {
            if (impressionValue != null && str != null && impressionTimestamp != null) {
                it(impressionValue, str)
            }
        }
        // A non-null Observable from this provider is returned in place of the ad query.
        blockedAdProvider?.let {
            val r = it()
            if (r != null) {
                return r
            }
        }
        return getClient2(fromBriefing).adQuery(sectionId, adId, types, index, adOverride, orderOverride,
            impressionValue, str, impressionTimestamp, count, iab, networkStatus, dataSaver, systemFeedOffset, immersive, bool1,
            autoplay2, Experiments.experimentList, dfpQA, bool_allowtwouniems, osPrivacyIdentifier)
    }

    /**
     * The max-stale directive lets the cache answer with a response up to 30 days past its
     * freshness lifetime, so repeated lookups of the same URL can skip the network.
     */
    fun getBrandSafetyKeys(url: String): Observable<BrandSafetyKeys> {
        val cacheControl = CacheControl.Builder()
            .maxStale(30, TimeUnit.DAYS)
            .build()
        val request = Request.Builder().apply {
            cacheControl(cacheControl)
            url(url)
        }.build()
        // The call is wrapped in an Observable and executed synchronously inside map on the
        // scheduler set by AppUtils.subscribeOnIo. use closes the response after its body is
        // parsed into BrandSafetyKeys.
        val observableCall = Observable.just(brandSafetyClient.newCall(request))
        return AppUtils.subscribeOnIo(observableCall).map { call ->
            call.execute().use { response -> JsonParser.parse(response.body?.string(), BrandSafetyKeys::class.java) }
        }
    }

    /**
     * Every network type other than none and wifi becomes mobile; none and wifi are returned
     * unchanged. adQuery2 sends this value and uses it to decide whether to report data saver
     * mode.
     */
    fun getNetworkType(): String {
        val networkType = FlipboardManager.instance.networkManager.networkType
        if ("none" != networkType && "wifi" != networkType) {
            return "mobile"
        }
        return networkType
    }
}
