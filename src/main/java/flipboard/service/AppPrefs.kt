package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** Typed app settings kept in the app's shared preferences. */
class AppPrefs(private val prefs: SharedPreferences) {

    /** Whether experiment groups from the internal "flea" test server are used. */
    val isFleaEnabled: Boolean
        get() = prefs.getBoolean("pref_key_flea_enabled", false)

    /** Whether the home-screen widgets show the items of their section (a setting, on unless turned off). */
    val isSectionWidgetsEnabled: Boolean
        get() = prefs.getBoolean("pref_key_section_widgets_enabled", true)

    companion object {
        /** The app's shared preferences (those of [FlipboardManager]). */
        @JvmStatic
        val prefs: SharedPreferences
            get() = FlipboardManager.instance.sharedPreferences

        /** The preferences of Flipboard TV (its home's red dot and the like). */
        @JvmStatic
        val tv: SharedPreferences
            get() = FlipboardManager.instance.appContext.getSharedPreferences("flipboard_tv", Context.MODE_PRIVATE)
    }
}
