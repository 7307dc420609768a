package app.util

/** Small helpers used all over the app. */
object AppUtils {
    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()
}
