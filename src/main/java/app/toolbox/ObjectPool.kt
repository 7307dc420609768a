package app.toolbox

/**
 * Keeps released objects for reuse, up to [maxPerKey] per key (views by their class, for instance).
 * [initialCapacity] sizes each key's list.
 */
class ObjectPool<K>(private val initialCapacity: Int, private val maxPerKey: Int) {

    private val pools = HashMap<K, ArrayList<Any>>()

    /** A released object for [key] of [type], or null when none is left. */
    fun <T> acquire(key: K, type: Class<T>): T? {
        val list = pools[key] ?: return null
        val index = list.indexOfLast { type.isInstance(it) }
        return if (index < 0) null else type.cast(list.removeAt(index))
    }

    fun release(key: K, obj: Any) {
        val list = pools.getOrPut(key) { ArrayList(initialCapacity) }
        if (list.size < maxPerKey && list.none { it === obj }) list.add(obj)
    }
}
