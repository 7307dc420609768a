package app.util

import android.content.SharedPreferences

/** The string stored under [key], or null when there is none. */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)
