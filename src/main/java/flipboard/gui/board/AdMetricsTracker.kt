/*
 * Works out ad spacing and prep numbers and turns video ad playback progress and user actions into
 * metric logs, VAST tracking URL requests, listener callbacks and analytics events. Each numeric
 * getter prefers a stored string preference and falls back to ConfigSettings when that preference
 * is -1 or less. trackVideoPosition uses a caller-owned BooleanArray of five quartile flags as
 * shared state, so each quartile fires at most once per array. The tracking methods are
 * synchronized on this object, so calls that share one flag array cannot interleave. The brand
 * safety check combines login state, device locale and a config version ceiling.
 */
package flipboard.gui.board

import android.content.Context
import app.vast.VastEventListener
import app.vast.VastUtils
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdManager2
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.util.CrashReporter
import java.util.Locale

/**
 * Utility object to track ad metrics
 */
object AdMetricsTracker {

    @JvmStatic
    val adInsertionRange2: Int
        get() {
            // The override is stored as a string, and the "-1" default means no override is set.
            val value = FlipboardManager.instance.sharedPreferences.getString("pref_key_override_ad_insertion_range", "-1")

            var range = value?.toInt() ?: -1
            // Only negative values fall back to config, so an override of 0 is kept as 0.
            if (range <= -1) {
                range = ConfigSettings.instance.AdInsertionRange
                // The config value is clamped to at least 1, so a config value of 0 or -3 yields
                // 1.
                range = Math.max(range, 1)
            }
            return range

        }

    @JvmStatic
    val adInsertionRangeNgl: Int
        get() {
            val value = FlipboardManager.instance.sharedPreferences.getString("pref_key_override_ad_insertion_range_ngl", "-1")

            // Same rules as adInsertionRange2, but reads the NGL preference key and config field.
            var range = value?.toInt() ?: -1
            if (range <= -1) {
                range = ConfigSettings.instance.AdInsertionRangeNGL
                range = Math.max(range, 1)
            }
            return range

        }

    @JvmStatic
    val adPrepValue: Int
        get() {
            val value = FlipboardManager.instance.sharedPreferences.getString("pref_key_override_ad_prep_value", "-1")
            var range = value?.toInt() ?: -1
            // Unlike the insertion ranges, the config prep value is not clamped, so zero or
            // negative config values pass through unchanged.
            if (range <= -1) {
                range = ConfigSettings.instance.AdPrep
            }
            return range
        }

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackVideoPosition(feedItem: FeedItem? = null, percentage: Int, metricValues: AdMetricValues?, flintAdLoader: VastEventListener? = null, width: Float = 0f, context: Context? = null,
                           trackingUrls: List<Tracking>?, firedQuartileMetrics: BooleanArray, canHandleCountryRestrictedAd: Boolean, fromSlideshow: Boolean, isPersistentWithExposureMetricAd: Boolean = false) {
        // Values outside 0..100 only record a non-fatal report and fire nothing.
        if (percentage in 0..100) {
            // we will only consider % in 25% quartiles, walking down from the current one until an already fired quartile
            for (i in (percentage / 25 downTo 0).takeWhile { !firedQuartileMetrics[it] }) {
                // Quartile index is percentage / 25, so 100 maps to 4. At 60 the walk is 2, 1, 0;
                // if 0 has already fired, the walk stops there and midpoint fires before first
                // quartile. The takeWhile list is built before the loop, so setting flags inside
                // it does not change which indexes run.
                if (metricValues != null) {
                    // A quartile is marked only when metricValues is present, so a call with null
                    // metricValues leaves it to be fired later. If trackingUrls is null, the flag
                    // and metric are still set but no URLs, callbacks or analytics follow.
                    firedQuartileMetrics[i] = true
                    AdManager2.logAdMetricWithFlag(metricValues.getImpressionForPosition(i), null, false, canHandleCountryRestrictedAd, fromSlideshow)

                    trackingUrls?.let {
                        var urls: List<String>?

                        // Fire tracking URL if available
                        when (i) {
                            0 -> {
                                // Only the first Tracking entry with a non-null start list is
                                // used, and later entries are ignored. The same pattern applies to
                                // every quartile below.
                                urls = trackingUrls.firstOrNull { it.start != null }?.start
                                sendTrackingUrls(urls)

                                // Without a context, the listener receives a density of 0.
                                val density = if (context != null) VastUtils.getDensity(context) else 0f
                                // The listener callback is posted to run later on the main thread,
                                // outside this synchronized block.
                                FlipboardManager.instance.postOnMainThread { flintAdLoader?.onStart(width, density) }

                                if (feedItem != null) {
                                    feedItem.flintAd?.let { feedAd ->
                                        val impList = mutableListOf<String>()

                                        // Impression URLs combine the ad's own list with the VAST
                                        // Impression entries. Either source may be missing, and an
                                        // empty combined list is still passed to logImpression.
                                        feedAd.impression_tracking_urls?.let { impList.addAll(it) }
                                        feedItem.vast?.Ad?.Impression?.let { impList.addAll(it) }
                                        AdManager2.logImpression(feedAd.impressionValue, AdManager2.AdEvent.IMPRESSION, impList, fromSlideshow, feedAd, null)

                                        FlipboardManager.instance.postOnMainThread {
                                            flintAdLoader?.onImpression()
                                        }
                                    }

                                }

                                // Persistent exposure ads log an extra event at start and again on
                                // completion.
                                if (isPersistentWithExposureMetricAd) {
                                    FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                                }

                                FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                            }
                            1 -> {
                                urls = trackingUrls.firstOrNull { it.firstQuartile != null }?.firstQuartile
                                sendTrackingUrls(urls)
                                FlipboardManager.instance.postOnMainThread { flintAdLoader?.onFirstQuartile() }
                                FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                            }
                            2 -> {
                                urls = trackingUrls.firstOrNull { it.midpoint != null }?.midpoint
                                sendTrackingUrls(urls)
                                FlipboardManager.instance.postOnMainThread { flintAdLoader?.onMidpoint() }
                                FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                            }
                            3 -> {
                                urls = trackingUrls.firstOrNull { it.thirdQuartile != null }?.thirdQuartile
                                sendTrackingUrls(urls)
                                FlipboardManager.instance.postOnMainThread { flintAdLoader?.onThirdQuartile() }
                                FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                            }
                            4 -> {
                                urls = trackingUrls.firstOrNull { it.complete != null }?.complete
                                sendTrackingUrls(urls)
                                FlipboardManager.instance.postOnMainThread { flintAdLoader?.onComplete() }
                                FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)

                                if (isPersistentWithExposureMetricAd) {
                                    FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            CrashReporter.recordNonFatal(IllegalStateException("Position percentage is wrong $percentage"))
        }
    }

    @JvmStatic
    @Synchronized
    fun trackPause(metricValues: AdMetricValues?, ad: Ad?, vastUrls: List<Tracking>?, canHandleCountryRestrictedAd: Boolean) {

        // Log pause metric
        AdManager2.logAdMetric(metricValues?.pause, ad, true, canHandleCountryRestrictedAd)

        // Pause URLs come from the first Tracking entry that has them. A null vastUrls list skips
        // the request, but the pause metric is still logged.
        val urls = vastUrls?.firstOrNull { it.pause != null }?.pause
        sendTrackingUrls(urls)
    }

    /**
     * Unlike trackVideoPosition, this method calls onFullscreen directly on the caller's thread
     * instead of posting it to the main thread.
     */
    @Synchronized
    fun trackTapToExpand(metricValues: AdMetricValues?, ad: Ad?, flintAdLoader: VastEventListener? = null, vastUrls: List<Tracking>? = null, canHandleCountryRestrictedAd: Boolean) {

        // Log tap to expand metric
        AdManager2.logAdMetric(metricValues?.tap_to_expand, ad, true, canHandleCountryRestrictedAd)
        flintAdLoader?.onFullscreen()

        val urls = vastUrls?.firstOrNull { it.fullscreen != null }?.fullscreen
        sendTrackingUrls(urls)
    }

    @JvmStatic
    @Synchronized
    fun trackRewind(metricValues: AdMetricValues?, ad: Ad?, canHandleCountryRestrictedAd: Boolean) {

        // Log rewind metric
        AdManager2.logAdMetric(metricValues?.rewind, ad, true, canHandleCountryRestrictedAd)
    }

    /**
     * A null list does nothing, and a non-null list, even an empty one, is handed to
     * AdManager2.trackUrls.
     */
    private fun sendTrackingUrls(urls: List<String>?) {
        urls?.let {
            AdManager2.trackUrls(it)
        }
    }

    /**
     * Checks whether the given version is not newer than the supported ad application version.
     */
    fun isAppVersionAtMost(version: String?, isNgl: Boolean): Boolean {
        if (version == null) {
            return false
        }
        // Both versions are mapped through compareVersion, and the resulting values are compared
        // as numbers.
        val currentVersionValue = FlipboardManager.instance.compareVersion(version)
        // NGL and non-NGL checks use different version ceilings.
        val adApplicationVersion = if (isNgl) "3.2.11" else "4.2.47"
        val maxValue = FlipboardManager.instance.compareVersion(adApplicationVersion)
        return currentVersionValue <= maxValue
    }

    /**
     * Checks if brand safety criteria are met.
     */
    @JvmStatic
    fun isBrandSafetyEnabled(isNgl: Boolean = false): Boolean {
        val language = Locale.getDefault().language
        val usLanguage = Locale.US.language
        val equalsUSLanguage = language == usLanguage
        var equalsUSCountry = false
        // Country is compared only when the language matches US English, so en_US qualifies, while
        // en_GB and es_US do not.
        if (equalsUSLanguage) {
            val country = Locale.getDefault().country
            val usCountry = Locale.US.country
            equalsUSCountry = country == usCountry
        }
        // All four conditions must hold: the user is logged out, the call is not NGL, the locale
        // is US, and the configured minimum version passes isAppVersionAtMost. A null config
        // version makes the result false.
        return !FlipboardManager.instance.user.isLoggedIn &&
                !isNgl &&
                equalsUSCountry &&
                isAppVersionAtMost(ConfigSettings.instance.AdBrandSafetyMinAppVersion, isNgl)
    }
}
