package flipboard.service

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.util.Log
import app.experiments.Experiments
import com.google.gson.Gson
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.TimeZone
import java.util.UUID

/**
 * The app's [UsageManager]: stamps events with this install, session and device, and posts each batch
 * as a JSON array to the usage endpoint (read from [usageUrl] at each upload). Events submitted with alsoSendToFirebase also go to
 * Firebase Analytics.
 */
class FlipboardUsageManager(private val context: Context, private val usageUrl: () -> String) : UsageManager() {

    private val prefs = context.getSharedPreferences("usage", Context.MODE_PRIVATE)
    private val sessionId = UUID.randomUUID().toString()
    private val httpClient = OkHttpClient()
    private val gson = Gson()

    override fun getProductType() = UsageEvent.ProductType.android

    override fun getVersion(): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
    } catch (e: PackageManager.NameNotFoundException) {
        "unknown"
    }

    @Synchronized
    override fun getUdid(): String {
        return prefs.getString(PREF_UDID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(PREF_UDID, it).apply()
        }
    }

    /** Takes [udid] as this install's device id from now on (one that another app of the maker shares). */
    @Synchronized
    fun setUdid(udid: String) = prefs.edit().putString(PREF_UDID, udid).apply()

    override fun getSessionId() = sessionId

    override fun getUserId() = FlipboardManager.instance.user.uid.toLongOrNull() ?: 0L

    override fun getUtcOffsetMinutes() = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    override fun getAppMode() = if (FlipboardManager.instance.isTablet()) "tablet" else "phone"

    override fun getRunningExperiments(): String = Experiments.experimentIds

    override fun getVariant(): String? = null

    override fun getActivatedVersion(): String? = prefs.getString(PREF_ACTIVATED_VERSION, null)

    override fun getContentGuideEdition(): String? = prefs.getString(PREF_CONTENT_GUIDE_EDITION, null)

    override fun getFromBriefing() = false

    override fun getReferringCampaign(): String? = prefs.getString(PREF_REFERRING_CAMPAIGN, null)

    override fun getNetworkOperatorName(): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName

    override fun getNetwork(): String {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val info = connectivity?.activeNetworkInfo
        return if (info != null && info.isConnected) info.typeName?.lowercase() ?: "unknown" else "none"
    }

    override fun submit(event: UsageEvent, alsoSendToFirebase: Boolean) {
        if (alsoSendToFirebase) {
            val params = Bundle()
            for ((key, value) in event.event_data) {
                params.putString(key, value.toString())
            }
            FlipboardManager.instance.analytics.logEvent("${event.event_category}_${event.event_action}", params)
        }
        super.submit(event, alsoSendToFirebase)
    }

    override fun upload(events: List<UsageEvent>) {
        val json = gson.toJson(events)
        Schedulers.io().scheduleDirect {
            val request = Request.Builder()
                .url(usageUrl())
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            try {
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "usage upload failed: HTTP ${response.code}")
                    }
                }
            } catch (e: IOException) {
                Log.w(TAG, "usage upload failed: $e")
            }
        }
    }

    companion object {
        private const val TAG = "usage"
        const val PREF_UDID = "udid"
        const val PREF_ACTIVATED_VERSION = "activated_version"
        const val PREF_CONTENT_GUIDE_EDITION = "content_guide_edition"
        const val PREF_REFERRING_CAMPAIGN = "referring_campaign"
    }
}
