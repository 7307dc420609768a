/*
 * Decides whether a user counts as happy by checking crash time, detail views since the last crash
 * and recent app launches against ConfigSettings thresholds, with the counters kept in shared
 * preferences. recordCrash resets the crash time and the view count, while incrementDetailViews
 * and recordAppLaunch feed the counters that isHappyUser reads. A separate in-memory pending flag
 * is set through setPending and read-and-cleared by consumePending, both under the object's lock.
 */
package flipboard.util

import android.annotation.SuppressLint
import app.util.AppUtils
import flipboard.service.AppPrefs
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager

object HappyUserTracker {
    private const val PREF_LAST_CRASH_TIME = "happy_user_key_last_crash"
    private const val PREF_DETAIL_VIEWS_SINCE_LAST_CRASH = "happy_user_key_detail_views_since_last_crash"
    private const val PREF_APP_LAUNCHES = "active_user_key_app_launches"

    private var pending = false

    @JvmStatic @Synchronized fun setPending(pending: Boolean) {
        this.pending = pending
    }

    private fun countRecentLaunches(): Int {
        return AppUtils.getStringSet(AppPrefs.prefs, PREF_APP_LAUNCHES)?.size ?: 0
    }

    @JvmStatic fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.sharedPreferences
        val configSettings = ConfigSettings.instance
        var lastCrashTime = prefs.getLong(PREF_LAST_CRASH_TIME, 0 /* none */)
        // Zero means no crash time has been stored. Because the first call stamps the current
        // time, a user seen for the first time must still wait the full configured period before
        // qualifying.
        if (lastCrashTime == 0L) {
            // No crash recorded yet, so start counting from now
            lastCrashTime = System.currentTimeMillis()
            FlipboardManager.instance.sharedPreferences.edit().putLong(PREF_LAST_CRASH_TIME, lastCrashTime).apply()
        }

        // The value is elapsed milliseconds, compared against the configured day count times
        // 86,400,000; for example, a minimum of 3 requires at least 259,200,000 ms.
        val daysSinceLastCrash = System.currentTimeMillis() - lastCrashTime
        return (
                daysSinceLastCrash >= configSettings.HappyUserMinimumDaysSinceLastCrash * (24 * 3600 * 1000L) &&
                    prefs.getInt(PREF_DETAIL_VIEWS_SINCE_LAST_CRASH, 0) >= configSettings.HappyUserMinimumDetailViewsSinceLastCrash &&
                    (!configSettings.HappyUserHasOwnLocale || ShareUtil.shouldWarnOnCompose()) &&
                    countRecentLaunches() >= configSettings.ActiveUserMinimumAppUsesLastPeriod
                )
    }

    @JvmStatic fun recordAppLaunch() {
        val launchSet = AppUtils.getStringSet(AppPrefs.prefs, PREF_APP_LAUNCHES) ?: setOf()
        val configSettings = ConfigSettings.instance

        // Keep only launches within the configured period, then add this one
        val recentLaunches = launchSet
            .map { java.lang.Long.valueOf(it) }
            .filter { System.currentTimeMillis() - it < configSettings.ActiveUserMinimumAppUsesPeriod * (24 * 3600 * 1000L) }
            .map { it.toString() }
            .toHashSet()
        // The timestamp is stored as a string because a preference string set holds only strings.
        // Two launches in the same millisecond would collapse into one entry.
        recentLaunches.add(java.lang.Long.valueOf(System.currentTimeMillis()).toString())
        FlipboardManager.instance.sharedPreferences.edit().putStringSet(PREF_APP_LAUNCHES, recentLaunches).apply()
    }

    @SuppressLint("CommitPrefEdits")
    @JvmStatic fun recordCrash() {
        // commit writes synchronously, unlike the apply calls elsewhere in this object, so the
        // crash time and the cleared view count are persisted before this method returns; the lint
        // suppression covers that choice.
        FlipboardManager.instance.sharedPreferences
            .edit()
            .putLong(PREF_LAST_CRASH_TIME, System.currentTimeMillis())
            .remove(PREF_DETAIL_VIEWS_SINCE_LAST_CRASH)
            .commit()
    }

    @JvmStatic fun incrementDetailViews() {
        val prefs = FlipboardManager.instance.sharedPreferences
        val count = prefs.getInt(PREF_DETAIL_VIEWS_SINCE_LAST_CRASH, 0) + 1
        FlipboardManager.instance.sharedPreferences.edit().putInt(PREF_DETAIL_VIEWS_SINCE_LAST_CRASH, count).apply()
    }

    /**
     * Reads and clears the flag in one synchronized step, so only one caller sees true for each
     * setPending(true).
     */
    @JvmStatic @Synchronized fun consumePending(): Boolean {
        val isPending = pending
        pending = false
        return isPending
    }
}
