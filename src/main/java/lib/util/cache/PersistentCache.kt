package lib.util.cache

import java.lang.reflect.Type

/** Values by key, kept in memory and written through to [storage] so that they outlive the process. */
class PersistentCache(private val storage: FileStorage) {
    private val values = HashMap<String, Any>()

    @Synchronized
    fun load(key: String, type: Type): Any? = values[key] ?: storage.read(key, type)?.also { values[key] = it }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, type: Class<T>?): T? = type?.let { load(key, it) as T? }

    @Synchronized
    fun put(key: String, value: Any) {
        values[key] = value
        storage.write(key, value)
    }

    @Synchronized
    fun remove(key: String) {
        values.remove(key)
        storage.delete(key)
    }

    @Synchronized
    fun clear() {
        storage.keys().forEach { storage.delete(it) }
        values.clear()
    }

    /** Everything stored: the loaded value of each key, or its stored JSON if not loaded yet. */
    @Synchronized
    fun getAll(): Map<String, Any> = storage.keys().associateWith { values[it] ?: storage.readText(it) ?: "" }
}
