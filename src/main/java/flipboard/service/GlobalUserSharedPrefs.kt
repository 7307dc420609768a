package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** The preferences the device keeps whoever is signed in, beside the app's settings: the debug logs' switches. */
val globalUserSharedPrefs: SharedPreferences
    get() = FlipboardManager.instance.appContext.getSharedPreferences("logs", Context.MODE_PRIVATE)
