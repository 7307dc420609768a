/*
 * Tracks connectivity, the user's mobile data preference and an availability flag, and builds the
 * shared OkHttpClient. Its first interceptor answers with a local 503 instead of calling the
 * network when availability is off, or when the app is paused and no background request is
 * counted. A connectivity broadcast receiver and the pause and resume methods all go through
 * updateNetworkState, which posts a NetworkAvailable or NetworkUnavailable event to observers only
 * when something changed. Observables wrapped with trackBackgroundRequest raise a shared counter
 * that lets their requests through while the app is paused. Helpers cover request headers,
 * decompressing response streams and random job ids.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import app.util.ScreenUtil
import common.util.ThreadUtil
import lib.toolbox.events.EventHub
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class NetworkManager(
        private val prefs: SharedPreferences,
        val log: (String) -> Unit,
        private val disableWhenPaused: () -> Boolean,
        interceptors: List<Interceptor>,
        networkInterceptors: List<Interceptor>,
        context: Context) {

    /** Is the requesting device connected to a metered network */
    var metered = false

    /**
     * Whether the active network is Wi-Fi, as last reported by the connectivity receiver; callers
     * read it only through getters that also require enabled.
     */
    private var wifi: Boolean
    /**
     * Backs isNetworkAvailable. The connectivity receiver passes this value back unchanged, so
     * only pauseNetworking, resumeNetworking and direct updateNetworkState callers change it.
     */
    var isConnected: Boolean
        private set
    /**
     * Subtype of the active network from the last connectivity broadcast, or 0 when there is no
     * active network.
     */
    var networkSubtype: Int = 0

    /**
     * False when the last connectivity broadcast found no active network.
     */
    var enabled: Boolean
        private set

    /** True while the app is paused and requests are held back. */
    val isPaused: Boolean
        get() = disableWhenPaused()

    /** Number of background requests in flight. */
    val backgroundRequests = AtomicInteger()

    /**
     * Used only by networkType to name the mobile radio technology.
     */
    private val telephonyManager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /** Mobile data setting according to user preferences: enabled / disabled / ondemand / ondemand_video_only */
    var mobileDataSetting: String? = null
        /**
         * Every assignment is mirrored to the "mobile_data" preference, and null removes the key,
         * so the stored value follows the in-memory one.
         */
        private set(value) {
            field = value
            if (value == null) {
                prefs.edit().remove("mobile_data").apply()
            } else {
                prefs.edit().putString("mobile_data", value).apply()
            }
        }

    /**
     * Event source behind observeState; updateMobileDataSetting and updateNetworkState post to it.
     */
    private val stateSubject = EventHub<NetworkState>()

    /** Observable stream of network state events. */
    fun observeState(): Observable<NetworkState> = stateSubject.events()

    /**
     * Wi-Fi is allowed whatever the mobile data setting is; on mobile only "disabled" blocks. For
     * example, wifi false with "ondemand" still gives true.
     */
    val isNetworkEnabled: Boolean
        get() = enabled && (wifi || "disabled" != mobileDataSetting)

    /**
     * True when the link and settings permit traffic but isConnected is false, as after
     * pauseNetworking.
     */
    val isNetworkEnabledButUnavailable get() = isNetworkEnabled && !isNetworkAvailable

    val isWifiConnected: Boolean
        get() = enabled && wifi

    /** Using mobile data and user setting requires using mobile data only for on demand network requests. */
    val isMobileDataOnDemand: Boolean
        get() = !isWifiConnected && (mobileDataSetting == "ondemand" || mobileDataSetting == "disabled")

    /** Using mobile data and user setting requires using mobile data only for on demand network requests and videos. */
    val isOnDemandVideoOnly: Boolean
        get() = !isWifiConnected && mobileDataSetting == "ondemand_video_only"

    /**
     * Sets the users' preference for mobile data setting
     * `@param mobilePrefSetting one of disabled/enabled/ondemand/ondemand_video_only`
     */
    fun updateMobileDataSetting(mobilePrefSetting: String?) {
        // Setting the same value again does nothing, so there is no preference write and no
        // duplicate state event.
        if (mobileDataSetting == mobilePrefSetting) return
        mobileDataSetting = mobilePrefSetting
        // The event combines the new setting with current connectivity; for example, switching to
        // "disabled" while off Wi-Fi posts NetworkUnavailable.
        stateSubject.post(if (isNetworkEnabled && isNetworkAvailable) NetworkAvailable(isWifiConnected) else NetworkUnavailable())
    }

    /**
     * Gives "none" when networking is not enabled for the current setting and "wifi" on Wi-Fi.
     * Otherwise it gives a short name for the telephony network type, or "unknown" for any type
     * not listed.
     */
    val networkType: String
        get() = if (!isNetworkEnabled) "none" else if (isWifiConnected) "wifi" else when (telephonyManager.networkType) {
            TelephonyManager.NETWORK_TYPE_1xRTT -> "1xRTT"
            TelephonyManager.NETWORK_TYPE_CDMA -> "cdma"
            TelephonyManager.NETWORK_TYPE_EDGE -> "edge"
            TelephonyManager.NETWORK_TYPE_EHRPD -> "ehrpd"
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> "evdo_0"
            TelephonyManager.NETWORK_TYPE_EVDO_A -> "evdo_a"
            TelephonyManager.NETWORK_TYPE_EVDO_B -> "evdo_b"
            TelephonyManager.NETWORK_TYPE_GPRS -> "gprs"
            TelephonyManager.NETWORK_TYPE_HSDPA -> "hsdpa"
            TelephonyManager.NETWORK_TYPE_HSPA -> "hspa"
            TelephonyManager.NETWORK_TYPE_HSPAP -> "hspap"
            TelephonyManager.NETWORK_TYPE_HSUPA -> "hudpa"
            TelephonyManager.NETWORK_TYPE_IDEN -> "iden"
            TelephonyManager.NETWORK_TYPE_LTE -> "lte"
            TelephonyManager.NETWORK_TYPE_UMTS -> "umts"
            else -> "unknown"
        }

    /**
     * Assigned once in init; every request made through it passes the availability interceptor
     * first.
     */
    val client: OkHttpClient

    init {

        // Start as enabled and not on Wi-Fi until the first connectivity broadcast arrives.
        wifi = false
        enabled = true
        isConnected = !ScreenUtil.isActive()

        // With no stored value, the default "enabled" differs from the initial null. The setter
        // therefore writes "enabled" back to preferences and an initial state event is posted.
        updateMobileDataSetting(prefs.getString("mobile_data", "enabled"))

        val builder = OkHttpClient.Builder()
        builder.cookieJar(ApiCookieJar())
        // Index 0 places this check ahead of every caller-supplied interceptor, so a held-back
        // request reaches neither them nor the network.
        builder.interceptors().add(0, object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val backgroundRequestCount = backgroundRequests.get()
                val request = chain.request()
                // Worked cases: unavailable gives 503 whatever the counter says; available but app
                // paused with a count of 0 gives 503; available, paused, with a count of 2
                // proceeds.
                if (!isNetworkAvailable || disableWhenPaused()) {
                    log("Background request count is $backgroundRequestCount (${request.url})")
                    if (!isNetworkAvailable || backgroundRequestCount <= 0) {
                        // The synthetic response carries the original request and a plain body, so
                        // callers see an ordinary 503 failure rather than an IOException.
                        return Response.Builder()
                                .code(503)
                                .protocol(Protocol.HTTP_2)
                                .message("Our network is paused")
                                .body("Our network is paused".toResponseBody(null))
                                .request(chain.request())
                                .build()
                    }
                }
                return chain.proceed(request)
            }
        })

        // Caller interceptors run after the availability check; network interceptors run only for
        // requests that actually reach the network.
        builder.interceptors().addAll(interceptors)
        builder.networkInterceptors().addAll(networkInterceptors)
        client = builder.build()

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Each connectivity change refreshes metered, subtype and Wi-Fi state. isConnected is
        // passed back as it is, so a connectivity change never overrides a pause.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    var connectivityManager: ConnectivityManager? = null
                    try {
                        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // If the service lookup failed, the network is treated as enabled and not
                    // Wi-Fi.
                    if (connectivityManager != null) {
                        metered = connectivityManager.isActiveNetworkMetered()
                        val networkInfo = connectivityManager.activeNetworkInfo
                        networkSubtype = if (networkInfo != null) networkInfo.subtype else 0
                        val isWifi = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
                        val isNetworkEnabled = networkInfo != null
                        updateNetworkState(isNetworkEnabled, isConnected, isWifi)
                    } else {
                        // Couldn't fetch connectivity manager. Assume the network is enabled.
                        updateNetworkState(true, isConnected, false)
                    }
                }
            }
        }, filter)
    }

    /**
     * Tied to isConnected, the flag that pauseNetworking and resumeNetworking toggle, not to the
     * physical link state.
     */
    val isNetworkAvailable: Boolean
        get() = isConnected


    /**
     * Apply with compose(): the counter rises on subscribe and falls in doFinally, which runs on
     * completion, error or disposal. While the count is above zero, the interceptor lets requests
     * through even when the app is paused; requestType only labels log lines.
     */
    fun <T> trackBackgroundRequest(requestType: String) = object : ObservableTransformer<T, T> {
        override fun apply(original: Observable<T>): ObservableSource<T> {
            return original.doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(disposable: Disposable) {
                    val backgroundRequestCount = backgroundRequests.addAndGet(1)
                    log("Starting background request, count is $backgroundRequestCount ($requestType)")
                }
            }).doFinally(object : Action {
                override fun run() {
                    val backgroundRequestCount = backgroundRequests.decrementAndGet()
                    log("Ending background request, count is $backgroundRequestCount ($requestType)")
                }
            })
        }
    }

    /**
     * Synchronized so the three fields are compared and written as one step. An event is posted
     * only when at least one of them changes, so repeated broadcasts carrying the same state stay
     * silent.
     */
    @Synchronized
    fun updateNetworkState(newEnabled: Boolean, newNetworkAvailable: Boolean, newWifi: Boolean) {
        if (enabled != newEnabled || isConnected != newNetworkAvailable || wifi != newWifi) {
            enabled = newEnabled
            isConnected = newNetworkAvailable
            wifi = newWifi
            stateSubject.post(if (isNetworkEnabled && isNetworkAvailable) NetworkAvailable(isWifiConnected) else NetworkUnavailable())
        }
    }

    /**
     * Decoding happens here because createRequestBuilder sets Accept-Encoding itself, and OkHttp
     * does not decompress transparently when the caller sets that header. The caller owns the
     * returned stream and closes it.
     */
    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // Only a warning: a stack trace is printed and the call continues.
        if (ThreadUtil.isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }

        if (response == null) {
            throw IOException("null response")
        }
        val entity = response.body
        if (entity == null) {
            throw IOException("null response entity")
        } else {
            log("request input " + response.request.url)
            var content = entity.byteStream()
            val contentEncoding = response.header("Content-Encoding")
            // With no header the body is returned as is. The gzip and deflate prefixes match
            // case-insensitively, and any other encoding fails with IOException.
            if (contentEncoding != null) {
                if (contentEncoding.startsWith("gzip", ignoreCase = true)) {
                    content = GZIPInputStream(content)
                } else if (contentEncoding.startsWith("deflate", ignoreCase = true)) {
                    content = InflaterInputStream(content)
                } else {
                    throw IOException("unknown content encoding: $contentEncoding")
                }
            }
            return content
        }
    }

    /**
     * Null when the response is null or lacks the header.
     */
    fun getFlJobId(response: Response?): String? {
        return response?.header(FL_JOB_ID_HEADER)
    }

    fun createRequestBuilder(): Request.Builder {
        return Request.Builder().header("Accept-Encoding", "gzip, deflate")
    }

    fun logWebRequest(url: String) {
        // Requests under the events host prefix are left out of the log.
        if (url.startsWith("https://events.app.example/")) return
        log("web request: $url")
    }

    /**
     * Keeps enabled and Wi-Fi as they are and only restores availability.
     */
    fun resumeNetworking() {
        updateNetworkState(enabled, true, wifi)
    }

    /**
     * Makes the interceptor answer every request with 503, background ones included, until
     * resumeNetworking is called.
     */
    fun pauseNetworking() {
        updateNetworkState(enabled, false, wifi)
    }


    /** Create a string identifying a single server call */
    @Synchronized
    fun generateJobId(): String {
        // "a-" plus 8 characters drawn from the 36-symbol alphabet gives 10 characters, matching
        // the builder's initial capacity.
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(alphabet[random.nextInt(alphabet.length)])
        }
        return sb.toString()
    }

    /**
     * Header name read by getFlJobId.
     */
    companion object {
        const val FL_JOB_ID_HEADER = "FL-JOB-ID"
    }


    private val random = Random()
    private val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
}
