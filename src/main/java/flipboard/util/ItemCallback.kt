package flipboard.util

/** Called once for each item a walk over a collection finds. */
fun interface ItemCallback<T> {
    fun onItem(item: T)
}
