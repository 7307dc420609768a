package app.util

import android.content.SharedPreferences

/** The string stored under [key], or null when there is none. */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

/** A Boolean setting kept under [key] (a debug switch), read through `by`. */
fun SharedPreferences.addPref(key: String, defaultValue: Boolean): kotlin.properties.ReadOnlyProperty<Any?, Boolean> =
    kotlin.properties.ReadOnlyProperty { _, _ -> getBoolean(key, defaultValue) }
