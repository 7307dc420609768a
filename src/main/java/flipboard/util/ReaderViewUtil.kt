/*
 * Decides from stored preferences and remote config whether reader view is offered and whether its
 * education prompt shows.
 */
package flipboard.util

import flipboard.service.AppPrefs
import flipboard.service.ConfigSettings
import java.util.Locale

object ReaderViewUtil {
    fun shouldShowReaderEdu(): Boolean {
        // Both branches require reader_view_visited to be unset, so once it is set the prompt
        // never shows.
        return AppPrefs.prefs.getBoolean("reader_view_enabled", false) && !AppPrefs.prefs.getBoolean("reader_view_visited", false)
                || ConfigSettings.instance.ReaderEduEnabled && !AppPrefs.prefs.getBoolean("reader_view_visited", false)
    }

    /**
     * The user preference alone enables reader view, even in a blacklisted locale.
     */
    fun isReaderViewAvailable(): Boolean {
        return AppPrefs.prefs.getBoolean("pref_key_enable_reader_view", false)
                || ConfigSettings.instance.ReaderEnabled && !ConfigSettings.instance.ReaderLocaleBlacklist.contains(Locale.getDefault().toString())
    }
}
