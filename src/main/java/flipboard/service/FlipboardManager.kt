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

    // region helper-f
    init {
        // The tests and the start runner point the app at the local Flap stand-in with this system property.
        System.getProperty(PROP_SERVER_BASEURL)?.let { sharedPreferences.edit().putString(PREF_SERVER_BASEURL, it).apply() }
    }

    /** Base URL of the Flap API: the pref "server_baseurl" (also read by FlapClient), else the production server. */
    val flapBaseUrl: String
        get() = sharedPreferences.getString(PREF_SERVER_BASEURL, null) ?: DEFAULT_SERVER_BASEURL

    val networkManager: flipboard.io.NetworkManager by lazy {
        flipboard.io.NetworkManager(sharedPreferences, { android.util.Log.d("network", it) }, { false }, emptyList(), emptyList(), appContext)
    }

    /** The Flap API's Retrofit calls, on [flapBaseUrl] and the [networkManager]'s client. */
    val flapNetwork: FlapNetwork by lazy {
        retrofit2.Retrofit.Builder()
            .baseUrl(flapBaseUrl)
            .client(networkManager.client)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
            .build()
            .create(FlapNetwork::class.java)
    }
    // endregion helper-f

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
        // region helper-f-companion
        const val PREF_SERVER_BASEURL = "server_baseurl"
        const val PROP_SERVER_BASEURL = "flipboard.server_baseurl"
        const val DEFAULT_SERVER_BASEURL = "https://api.backend.example"
        // endregion helper-f-companion
    }
}
