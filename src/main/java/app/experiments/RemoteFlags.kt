/*
 * Wraps Firebase Remote Config as typed flags with coded defaults. fetchRemoteConfig starts an
 * asynchronous fetch, and its listener activates the fetched values only when the fetch succeeds.
 * Every flag property reads the config again on each access, so it reflects whatever was last
 * activated.
 */
package app.experiments

import app.util.nullIfEmpty
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteFlags {
    /**
     * One stateless listener is reused for every fetch. A failed fetch leaves the previously
     * active values in place.
     */
    private object FetchCompleteListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                val firebaseConfig = FirebaseRemoteConfig.getInstance()
                firebaseConfig.activate()
            }
        }
    }

    /**
     * The string check sends a key with a blank or missing value to the caller's default instead
     * of to the library's own typed default.
     */
    private fun getBooleanFlag(key: String, defaultValue: Boolean): Boolean {
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        return if (!firebaseConfig.getString(key).isNullOrBlank()) firebaseConfig.getBoolean(key) else defaultValue
    }

    private fun getLongFlag(key: String, defaultValue: Long): Long {
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        return if (!firebaseConfig.getString(key).isNullOrBlank()) firebaseConfig.getLong(key) else defaultValue
    }

    val isPersistentVideoAdsShown: Boolean get() = getBooleanFlag("briefing_show_persistent_video_ads", true)
    @JvmStatic
    val shouldOpenPopupInWebView: Boolean get() = getBooleanFlag("open_popup_in_original_web_view", true)
    /**
     * An empty id falls back to the coded constant.
     */
    val briefingAppId: String get() = with(FirebaseRemoteConfig.getInstance()) {
        nullIfEmpty(getString("button_sdk_briefing_app_id")) ?: "BRIEFING_APP_ID_PLACEHOLDER"
    }
    val flipboardAppId: String get() = with(FirebaseRemoteConfig.getInstance()) {
        nullIfEmpty(getString("button_sdk_flipboard_app_id")) ?: "MAIN_APP_ID_PLACEHOLDER"
    }
    val isAllFlipmagDisabled get() = getBooleanFlag("disable_all_flipmag", false)
    val isFlipmagDisabledIfPossible get() = getBooleanFlag("disable_flipmag_if_possible", true)
    val isAdsPartnerSettingsEnabled get() = getBooleanFlag("enable_ads_partner_settings", true)
    /**
     * Stays at -1 when the key has no value.
     */
    val similarArticleDelaySeconds get() = getLongFlag("insert_similar_article_delay_seconds", -1)
    val isNglEnabledForEditorial get() = getBooleanFlag("enable_ngl_for_editorial_feeds", true)
    val isButtonSdkEnabled get() = getBooleanFlag("use_button_sdk", true)
    val isWideLayoutEnabled get() = getBooleanFlag("enable_wide_layout", false)

    @JvmStatic
    fun fetchRemoteConfig() {
        val firebaseConfig = FirebaseRemoteConfig.getInstance()
        firebaseConfig.fetch().addOnCompleteListener(FetchCompleteListener)
    }
}
