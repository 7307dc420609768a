package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import app.resources.BoolRes

/**
 * The app's central singleton: its context, preferences, device kind and the home it opens.
 * Created once by [flipboard.app.CoreInitializer].
 */
class FlipboardManager private constructor(val appContext: Context) {

    enum class HomeType {
        HOME_CAROUSEL,
        TABLET_TOC
    }

    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    val resources: Resources
        get() = appContext.resources

    private val mainHandler = Handler(Looper.getMainLooper())

    /** True until the first-launch flow (or a login) has been completed. */
    val isFirstLaunch: Boolean
        get() = sharedPreferences.getBoolean(PREF_SHOW_FIRST_LAUNCH, true)

    fun setShowFirstLaunch(show: Boolean) {
        sharedPreferences.edit().putBoolean(PREF_SHOW_FIRST_LAUNCH, show).apply()
    }

    /** Phones open the home carousel; tablets the cover and table of contents. */
    val homeType: HomeType
        get() = if (isTablet()) HomeType.TABLET_TOC else HomeType.HOME_CAROUSEL

    fun isTablet(): Boolean = resources.getBoolean(BoolRes.is_tablet_large)

    fun isPhone(): Boolean = !isTablet()

    val launchCount: Int
        get() = sharedPreferences.getInt(PREF_LAUNCH_COUNT, 0)

    /** Counts app launches, remembering where the last one came from. */
    fun recordLaunch(from: String) {
        sharedPreferences.edit()
            .putInt(PREF_LAUNCH_COUNT, launchCount + 1)
            .putString(PREF_LAST_LAUNCH_FROM, from)
            .apply()
    }

    fun postOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    // region helper-b
    /** The typeface for a font weight name used in layouts ("normal", "medium", "bold", "light"). */
    @JvmOverloads
    fun getTypeface(weight: String = "normal"): android.graphics.Typeface = when (weight) {
        "bold" -> android.graphics.Typeface.DEFAULT_BOLD
        "medium" -> android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        "light" -> android.graphics.Typeface.create("sans-serif-light", android.graphics.Typeface.NORMAL)
        else -> android.graphics.Typeface.DEFAULT
    }

    /** The typeface of body text. */
    val defaultTypeface: android.graphics.Typeface
        get() = getTypeface("normal")
    // endregion helper-b

    companion object {
        private const val PREF_SHOW_FIRST_LAUNCH = "show_first_launch"
        private const val PREF_LAUNCH_COUNT = "launch_count"
        private const val PREF_LAST_LAUNCH_FROM = "last_launch_from"

        @JvmStatic
        lateinit var instance: FlipboardManager
            private set

        @JvmStatic
        fun isInitialized(): Boolean = this::instance.isInitialized

        internal fun create(context: Context) {
            if (!isInitialized()) {
                instance = FlipboardManager(context.applicationContext)
            }
        }
    }
}
