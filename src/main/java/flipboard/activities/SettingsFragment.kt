package flipboard.activities

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.widget.ListView
import app.resources.R
import flipboard.gui.settings.FLSwitchPreference
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.util.HelpshiftHelper
import flipboard.util.NavigationHelper

/**
 * The settings screen: the rows of res/xml/settings.xml on the app's settings, or on page 1 the notification
 * settings (the config's push notification types, kept in the user's state). Its companion holds the defaults
 * other classes read.
 */
@Suppress("DEPRECATION")
open class SettingsFragment : PreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        if (arguments?.getInt(EXTRA_PAGE) == 1) showNotificationSettings() else showSettings()
    }

    private fun showSettings() {
        addPreferencesFromResource(R.xml.settings)
        val manager = FlipboardManager.instance
        onClick("pref_key_accounts") { startActivity(android.content.Intent(activity, ConnectSocialActivity::class.java)) }
        if (manager.user.findAccount("flipboard") == null) {
            findPreference("pref_category_account").let { (it as android.preference.PreferenceGroup).removePreference(findPreference("pref_key_change_password")) }
        } else {
            onClick("pref_key_change_password") { GenericActivity.start(activity, GenericActivity.TYPE_CHNGPASS) }
        }
        if (!manager.sharedPreferences.contains("animate_gifs")) {
            (findPreference("animate_gifs") as FLSwitchPreference).isChecked = hasLargeHeap
        }
        findPreference("mobile_data").setOnPreferenceChangeListener { _, value ->
            manager.networkManager.updateMobileDataSetting(value as String)
            true
        }
        onClick("pref_key_notifications") { NavigationHelper.openSettings(activity, 1) }
        onClick("pref_key_help") { HelpshiftHelper.showFaqs(activity) }
        onClick("pref_key_request_log") { SettingsActivity.openScreen(activity, SettingsActivity.SCREEN_REQUEST_LOG) }
        onClick("pref_key_report_bug") { (activity as BaseActivity).reportIssue(null, null) }
        findPreference("server_baseurl").apply { summary = manager.flapBaseUrl }.setOnPreferenceChangeListener { row, value -> row.summary = value as String; true }
    }

    private fun showNotificationSettings() {
        val screen = preferenceManager.createPreferenceScreen(activity)
        val user = FlipboardManager.instance.user
        val settings = user.pushNotificationSettings.orEmpty().toMutableMap()
        val defaults = ConfigSettings.instance.PushNotificationSettingsDefaults.orEmpty()
        for (name in ConfigSettings.instance.PushNotificationSettings.orEmpty()) {
            screen.addPreference(FLSwitchPreference(activity).apply {
                key = name
                title = name.replaceFirstChar { it.uppercase() }
                isPersistent = false
                isChecked = settings[name] ?: (defaults[name] as? Boolean ?: true)
                setOnPreferenceChangeListener { _, value ->
                    settings[name] = value as Boolean
                    user.pushNotificationSettings = settings
                    true
                }
            })
        }
        preferenceScreen = screen
        activity.title = getString(R.string.settings_notifications)
    }

    private fun onClick(key: String, action: () -> Unit) {
        findPreference(key).setOnPreferenceClickListener { action(); true }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // the preference the intent names is scrolled to
        val key = arguments?.getString(EXTRA_PREFERENCE_KEY) ?: return
        val adapter = preferenceScreen.rootAdapter
        val position = (0 until adapter.count).firstOrNull { (adapter.getItem(it) as? Preference)?.key == key } ?: return
        view?.findViewById<ListView>(android.R.id.list)?.setSelection(position)
    }

    companion object {
        const val EXTRA_PAGE = "extra_settings_page"
        const val EXTRA_PREFERENCE_KEY = "extra_preference_key"

        /** Whether the app runs with a large heap (128 MB or more): then GIFs animate by default. */
        @JvmStatic
        val hasLargeHeap: Boolean
            get() = Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024

        /** The ad server used when neither the call nor the "adserver_baseurl" pref names one. */
        @JvmStatic
        fun defaultAdServerUrl(): String = "https://adapi.newsapp.example/"
    }
}
