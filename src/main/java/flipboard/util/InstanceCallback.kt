package flipboard.util

/** Called with each live instance of a type (see FlipboardActivity.forEachInstance). */
interface InstanceCallback<T> {
    fun accept(activity: T)
}
