package toolkit.tracking

import android.content.Context
import android.util.Log
import flipboard.service.FlipboardManager
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Remembers the last uncaught crash (time, thread and stack trace) across the restart, so that the next
 * run can report it.
 */
object CrashTracker {
    private const val PREFS = "crash_tracker"
    private const val KEY_LAST_CRASH = "last_crash"
    private const val KEY_CRASH_COUNT = "crash_count"

    @JvmStatic
    fun onCrash(thread: Thread, ex: Throwable) {
        val trace = StringWriter()
        ex.printStackTrace(PrintWriter(trace))
        var info = "time: ${Date()}\nthread: ${thread.name}\n$trace"
        Log.e("CrashTracker", info)
        if (FlipboardManager.isInitialized()) {
            val steps = FlipboardManager.instance.crashInfo.breadcrumbs
            info += "breadcrumbs:\n" + synchronized(steps) { steps.joinToString("\n") }
            val prefs = prefs(FlipboardManager.instance.appContext)
            // commit, not apply: the process is about to die
            prefs.edit()
                .putString(KEY_LAST_CRASH, info)
                .putInt(KEY_CRASH_COUNT, prefs.getInt(KEY_CRASH_COUNT, 0) + 1)
                .commit()
        }
    }

    /** What is known about the last crash, or null if the app has not crashed. */
    @JvmStatic
    fun getLastCrashInfo(context: Context): String? = prefs(context).getString(KEY_LAST_CRASH, null)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
