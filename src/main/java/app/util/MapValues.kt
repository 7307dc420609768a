package app.util

import android.content.SharedPreferences

/* Typed reads from JSON-shaped maps (as Gson parses them into Map<String, Any?>) and from preferences. */

@Suppress("UNCHECKED_CAST")
fun getMap(map: Map<String, Any?>?, key: String): Map<String, Any?>? = map?.get(key) as? Map<String, Any?>

fun getBoolean(map: Map<String, Any?>?, key: String, default: Boolean): Boolean = map?.get(key) as? Boolean ?: default

/** The value as text; whole numbers (which Gson reads as doubles) without a fraction. */
fun getString(map: Map<String, Any?>?, key: String, default: String?): String? {
    val value = map?.get(key) ?: return default
    return if (value is Double && value == Math.floor(value)) value.toLong().toString() else value.toString()
}

fun getPrefString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)
