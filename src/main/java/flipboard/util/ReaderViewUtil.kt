package flipboard.util

import flipboard.service.AppPrefs
import flipboard.service.ConfigManager
import java.util.Locale

object ReaderViewUtil {
    fun shouldShowReaderEdu(): Boolean {
        return AppPrefs.prefs.getBoolean("reader_view_enabled", false) && !AppPrefs.prefs.getBoolean("reader_view_visited", false)
                || ConfigManager.getInstance().readerEduEnabled && !AppPrefs.prefs.getBoolean("reader_view_visited", false)
    }

    fun isReaderViewAvailable(): Boolean {
        return AppPrefs.prefs.getBoolean("pref_key_enable_reader_view", false)
                || ConfigManager.getInstance().readerEnabled && !ConfigManager.getInstance().readerLocaleBlacklist.contains(Locale.getDefault().toString())
    }
}
