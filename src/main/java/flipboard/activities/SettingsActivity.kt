package flipboard.activities

import android.os.Bundle

/**
 * The settings screen: shows [SettingsFragment], given the intent's extras (`extra_settings_page`: 0 the main
 * settings, 1 the notification settings; `extra_preference_key`: a preference to show).
 */
class SettingsActivity : FlipboardActivity() {

    override fun getScreenName(): String = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
