package flipboard.service

import android.util.Log
import app.json.JsonParser
import flipboard.model.ConfigSetting
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * The app's server config: the Flap static file config.json, as last fetched (kept in the preferences for the
 * next start). Until one has come, the defaults of [ConfigSetting].
 */
object ConfigSettings {
    private const val CONFIG_FILE = "config.json"
    private const val PREF_CONFIG_JSON = "config_json"

    private val defaults = ConfigSetting()

    @Volatile
    private var current: ConfigSetting? = null

    /** The config now, without waiting: the first read also starts fetching a fresh one from the server. */
    @JvmStatic
    val instance: ConfigSetting
        get() = current ?: if (!FlipboardManager.isInitialized()) defaults else synchronized(this) {
            current ?: (JsonParser.fromJson(FlipboardManager.instance.sharedPreferences.getString(PREF_CONFIG_JSON, null), ConfigSetting::class.java) ?: defaults)
                .also { current = it; refresh() }
        }

    /** Fetches config.json; when it comes it becomes [instance] and is kept for the next start. */
    @JvmStatic
    fun refresh() {
        val locale = Locale.getDefault()
        FlipboardManager.instance.flapNetwork.fetchStaticFile(CONFIG_FILE, locale.toString(), locale.language)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val json = response.body()?.string()
                val config = if (response.isSuccessful) JsonParser.fromJson(json, ConfigSetting::class.java) else null
                if (config != null) {
                    current = config
                    FlipboardManager.instance.sharedPreferences.edit().putString(PREF_CONFIG_JSON, json).apply()
                } else {
                    Log.w("ConfigSettings", "config.json: HTTP ${response.code()}")
                }
            }, { Log.w("ConfigSettings", "config.json fetch failed", it) })
    }
}
