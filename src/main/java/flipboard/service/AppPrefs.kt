package flipboard.service

import android.content.SharedPreferences

/** Typed app settings kept in the app's shared preferences. */
class AppPrefs(private val prefs: SharedPreferences) {

    /** Whether experiment groups from the internal "flea" test server are used. */
    val isFleaEnabled: Boolean
        get() = prefs.getBoolean("pref_key_flea_enabled", false)

    companion object {
        /** The app's shared preferences. */
        @JvmStatic
        fun prefs(): SharedPreferences = FlipboardManager.instance.sharedPreferences
    }
}
