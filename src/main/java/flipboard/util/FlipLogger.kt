/*
 * Keeps named, switchable loggers that write to the Android log in pieces of at most 2048
 * characters, and on first use installs a crash handler that runs two trackers and then the
 * earlier default handler. The level methods all pass through emit, which drops the message while
 * the logger is off, adds the name, then hands it to logChunked. Which loggers are on is stored in
 * logPrefs as the set of keys, and the first access to the registry loads one enabled logger per
 * key. init must run before isEnabled changes, or the lateinit logPrefs read throws.
 */
package flipboard.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.collection.ArrayMap
import app.toolbox.Format
import app.toolkit.applySchedulers
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import toolkit.tracking.CrashTracker
import java.util.Collections

class FlipLogger(val name: String, enabled: Boolean) {

    var isEnabled = enabled
        set(value) {
            // Writes only on a real change: a saved key means on and a removed key means off,
            // which is the form LoggerMapLoader reads back.
            if (field != value) {
                field = value
                val sharedPrefsEditor = logPrefs.edit()
                if (field) {
                    sharedPrefsEditor.putBoolean(name, true)
                } else {
                    sharedPrefsEditor.remove(name)
                }
                sharedPrefsEditor.apply()
                logChunked(LogLevel.DEBUG, Format.format("%s: logging %s", name, if (field) "on" else "off"))
            }
        }

    fun debug(format: String, vararg args: Any) {
        emit(LogLevel.DEBUG, format, *args)
    }

    fun debugThrowable(t: Throwable) {
        debug("%-E", t)
    }

    fun info(format: String, vararg args: Any) {
        emit(LogLevel.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any) {
        emit(LogLevel.WARN, format, *args)
    }

    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    fun error(format: String, vararg args: Any) {
        emit(LogLevel.ERROR, format, *args)
    }

    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    /** Logs the message that [message] makes, only while this log is on. */
    fun debug(message: () -> String) {
        // The lambda runs only while enabled, so a costly message is never built for a logger that
        // is off.
        if (isEnabled) emit(LogLevel.DEBUG, "%s", message())
    }

    @Synchronized
    fun d(message: String) = debug("%s", message)

    fun i(message: String) = info("%s", message)

    fun w(message: String) = warn("%s", message)

    /**
     * Every level method ends here; "main" gets no name prefix, so a logger "net" logging "x"
     * writes "net: x".
     */
    private fun emit(level: LogLevel, format: String, vararg args: Any) {
        if (isEnabled) {
            var msg = Format.format(format, *args)
            if (name != "main") {
                msg = Format.format("%s: %s", name, msg)
            }
            logChunked(level, msg)
        }
    }

    private object CrashHandler : Thread.UncaughtExceptionHandler {

        /**
         * Each tracker call is caught on its own, so a failing tracker never keeps the other
         * tracker or the earlier handler from running.
         */
        override fun uncaughtException(thread: Thread, ex: Throwable) {
            try {
                CrashTracker.onCrash(thread, ex)
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            try {
                HappyUserTracker.recordCrash()
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            defaultHandler?.uncaughtException(thread, ex)
        }
    }

    companion object {
        @JvmField
        val MAIN = FlipLogger("main", true)

        lateinit var logPrefs: SharedPreferences

        /**
         * Read before the init block below replaces it; in the other order this would hold
         * CrashHandler itself and the crash handler would call itself without end.
         */
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

        init {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler)
        }

        private val tagPrefix: String = "flip" + ("")
        private val logs: ArrayMap<String, FlipLogger> by lazy(LoggerMapLoader)

        fun getTag(): String = tagPrefix

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            val sharedPreferences = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
            logPrefs = sharedPreferences
        }

        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun getOrCreate(name: String, enabledDefault: Boolean = false): FlipLogger {
            // An existing logger is returned unchanged, and enabledDefault only sets the state of
            // a new one.
            var logger = logs[name]
            return if (logger == null) {
                logger = FlipLogger(name, enabledDefault)
                logs[name] = logger
                logger
            } else {
                logger
            }
        }

        @JvmStatic
        @Synchronized
        fun getLoggerNames(): Collection<String> {
            // A sorted copy, so callers never hold or change the registry's key set.
            val loggersList = ArrayList(logs.keys)
            Collections.sort(loggersList)
            return loggersList
        }

        @JvmStatic
        fun maskValue(showChars: Int, value: String?): String {
            // With showChars 4, "abcdef12" becomes "****ef12", "abc" becomes "*abc", and null
            // becomes "n/a".
            if (value == null) {
                return "n/a"
            } else if (value.length <= showChars) {
                return "*" + value
            } else {
                return "****" + value.substring(value.length - showChars, value.length)
            }
        }

        @JvmStatic
        fun log(level: LogLevel, format: String, vararg args: Any) {
            // Uses the fixed "flipapi" tag and ignores whether any logger is on.
            val msg = Format.format(format, *args)
            val length = msg.length
            var start = 0
            // Written in pieces of at most 2048 characters.
            while (start < length) {
                // For 5000 characters the pieces are 0–2048, 2048–4096 and 4096–5000; an empty
                // message writes nothing.
                val end = Math.min(length - start, 2048) + start
                val chunk = msg.substring(start, end)
                when (level) {
                    LogLevel.DEBUG -> Log.d("flipapi", chunk)
                    LogLevel.INFO -> Log.i("flipapi", chunk)
                    LogLevel.WARN -> Log.w("flipapi", chunk)
                    LogLevel.ERROR -> Log.e("flipapi", chunk)
                }
                start = end
            }
        }

        /**
         * Does the same splitting as log, but under getTag().
         */
        fun logChunked(level: LogLevel, message: String) {
            val length = message.length
            var start = 0
            // Written in pieces of at most 2048 characters.
            while (start < length) {
                val end = Math.min(length - start, 2048) + start
                val chunk = message.substring(start, end)
                when (level) {
                    LogLevel.DEBUG -> Log.d(getTag(), chunk)
                    LogLevel.INFO -> Log.i(getTag(), chunk)
                    LogLevel.WARN -> Log.w(getTag(), chunk)
                    LogLevel.ERROR -> Log.e(getTag(), chunk)
                }
                start = end
            }
        }

        fun preloadLoggers(): Disposable {
            // The empty stream completes right away, so the only work is LogCountAction, which
            // runs on whatever scheduler applySchedulers sets.
            return Observable.empty<Any>().applySchedulers().doOnComplete(LogCountAction).subscribe()
        }

        private object LoggerMapLoader : () -> ArrayMap<String, FlipLogger> {
            /**
             * Each saved key becomes a logger that starts on; the stored values are never read.
             */
            override fun invoke(): ArrayMap<String, FlipLogger> {
                val loggers = ArrayMap<String, FlipLogger>()
                // a logger made before init (a receiver's, loaded before the app's core) finds no saved ones
                val loggingNames = if (::logPrefs.isInitialized) logPrefs.all.keys else emptySet()
                for (name in loggingNames) {
                    val logger = FlipLogger(name, true)
                    loggers.put(logger.name, logger)
                }
                return loggers
            }
        }

        internal object LogCountAction : Action {
            override fun run() {
                // Reading the size is enough to run the lazy load of the logger map.
                logs.size
            }
        }
    }

    enum class LogLevel {
        DEBUG, INFO, WARN, ERROR
    }

}
