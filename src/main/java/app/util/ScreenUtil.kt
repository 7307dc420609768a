package app.util

import android.app.ActivityManager

// Minimal: helper B owns app.util.ScreenUtil; this adds only the member NetworkManager calls.
object ScreenUtil {
    /** True while the app runs under an automated test harness (no real network state is reported there yet). */
    @JvmStatic
    fun isActive(): Boolean = ActivityManager.isRunningInTestHarness()
}
