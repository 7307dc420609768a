package flipboard.app

import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.toolbox.events.EventBus
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import java.util.Locale

/**
 * CCPA (California Consumer Privacy Act) consent for ads. A consent platform stores the user's IAB US Privacy
 * string (e.g. "1YNN") under [US_PRIVACY_KEY] in the default shared preferences. Where CCPA applies, ads wait
 * until that string is there ([isPrivate]); [consentBus] announces it when it arrives.
 */
object PrivacyHelper {
    private const val US_PRIVACY_KEY = "IABUSPrivacy_String"

    val consentBus = EventBus<String>()

    private val prefs: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext).apply {
            registerOnSharedPreferenceChangeListener(consentListener)
        }
    }

    private val consentListener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
        if (key == US_PRIVACY_KEY) p.getString(key, null)?.let { consentBus.post(it) }
    }

    /** CCPA applies: the server config has not turned it off and the device is set to the US. */
    @JvmStatic
    fun isCcpaApplicable(): Boolean = !ConfigSettings.instance.DisableConsentCCPA && Locale.getDefault().country == "US"

    /** The IAB US Privacy string the user's choice produced, or null before any choice. */
    @JvmStatic
    fun getCcpaStrings(): String? = prefs.getString(US_PRIVACY_KEY, null)

    /** CCPA applies and the user has made no choice yet: ads must wait for [consentBus]. */
    @JvmStatic
    fun isPrivate(): Boolean = isCcpaApplicable() && getCcpaStrings() == null
}
