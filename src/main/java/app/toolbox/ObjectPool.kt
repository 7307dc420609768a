package app.toolbox

/**
 * Keeps released objects, up to [maxPerKey] for each key, so that they can be acquired again instead of
 * being built anew. Objects that implement [Recyclable] are told when they enter and leave the pool.
 */
class ObjectPool<K>(expectedKeys: Int, private val maxPerKey: Int) {

    interface Recyclable {
        fun onAddToBin(pool: ObjectPool<*>)
        fun onRemoveFromBin(pool: ObjectPool<*>)
    }

    private val bins = HashMap<K, ArrayList<Any>>(expectedKeys)

    @Synchronized
    fun <T> acquire(key: K, type: Class<T>): T? {
        val bin = bins[key]
        if (bin.isNullOrEmpty()) {
            return null
        }
        val obj = type.cast(bin.removeAt(bin.size - 1))
        (obj as? Recyclable)?.onRemoveFromBin(this)
        return obj
    }

    @Synchronized
    fun release(key: K, obj: Any) {
        val bin = bins.getOrPut(key) { ArrayList(maxPerKey) }
        if (bin.size < maxPerKey) {
            (obj as? Recyclable)?.onAddToBin(this)
            bin.add(obj)
        }
    }
}
