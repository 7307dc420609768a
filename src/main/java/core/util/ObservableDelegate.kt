package core.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A read/write property whose value is made by [initializer] when it is first read (also after the
 * owner was made without running its initializers, e.g. by a JSON reader), and can be set.
 */
class ObservableDelegate<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        if (!initialized) {
            setValue(thisRef, property, initializer())
        }
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
