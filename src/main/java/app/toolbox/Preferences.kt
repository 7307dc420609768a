package app.toolbox

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A Long kept in these preferences under the property's name. */
fun SharedPreferences.longPreference(defaultValue: Long = 0L): ReadWriteProperty<Any, Long> =
    object : ReadWriteProperty<Any, Long> {
        override fun getValue(thisRef: Any, property: KProperty<*>): Long = getLong(property.name, defaultValue)

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
            edit().putLong(property.name, value).apply()
        }
    }
