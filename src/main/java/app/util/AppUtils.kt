package app.util

/** Small helpers used all over the app. */
object AppUtils {
    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()

    /**
     * Whether [text] says something [title] doesn't: false when, ignoring case, white space and
     * punctuation, one of them contains the other.
     */
    @JvmStatic
    fun isDistinctText(title: String?, text: String?): Boolean {
        val a = normalized(title)
        val b = normalized(text)
        if (a.isEmpty() || b.isEmpty()) return true
        return !a.contains(b) && !b.contains(a)
    }

    private fun normalized(text: String?): String =
        text.orEmpty().lowercase().filter { it.isLetterOrDigit() }
}
