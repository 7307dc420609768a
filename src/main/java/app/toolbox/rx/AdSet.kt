package app.toolbox.rx

/** The last [MAX] ads the user saw or clicked, newest last; the same ad is kept once. */
class AdSet<T> {
    private val items = LinkedHashSet<T>()

    @Synchronized
    fun add(item: T) {
        items.remove(item)
        items.add(item)
        if (items.size > MAX) items.remove(items.first())
    }

    private companion object {
        const val MAX = 20
    }
}
