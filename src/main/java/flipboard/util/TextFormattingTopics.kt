package flipboard.util

/** Text formats shared by the views. */
object TextFormatting {
    /** A topic's title as shown to the user: a hashtag ("#Travel"). */
    @JvmStatic
    fun formatTopicTitle(title: String?): String? =
        title?.trim()?.let { if (it.isEmpty() || it.startsWith("#")) it else "#$it" }
}
