package flipboard.activities

/** The settings screen's fragment; its companion holds the defaults other classes read. */
open class SettingsFragment : BaseFragment() {

    companion object {
        /** Whether the app runs with a large heap (128 MB or more): then GIFs animate by default. */
        @JvmStatic
        val hasLargeHeap: Boolean
            get() = Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024

        /** The ad server used when neither the call nor the "adserver_baseurl" pref names one. */
        @JvmStatic
        fun defaultAdServerUrl(): String = "https://adapi.newsapp.example/"
    }
}
