package flipboard.util

/** Text formats shared by the views. */
object TextFormatting {
    /** A topic's title as shown to the user: a hashtag ("#Travel"). */
    @JvmStatic
    fun formatTopicTitle(title: String?): String? =
        title?.trim()?.let { if (it.isEmpty() || it.startsWith("#")) it else "#$it" }

    @JvmStatic
    fun formatRelativeAge(utcEpochSeconds: Long, context: android.content.Context, shortForm: Boolean): CharSequence =
        flipboard.util.formatRelativeAge(utcEpochSeconds, context, shortForm)

    @JvmStatic
    fun capitalizeWords(text: CharSequence): String = text.capitalizeWords()

    @JvmStatic
    fun formatCoverByline(contributors: List<flipboard.gui.section.cover.ContributorItem>, context: android.content.Context): CharSequence? =
        contributors.toByline(context)

    @JvmStatic
    fun formatItemByline(item: flipboard.model.FeedItem, context: android.content.Context, color: Int, font: android.graphics.Typeface?,
                         onClickLink: ((flipboard.model.ValidSectionLink) -> Unit)?): CharSequence? = item.getByline(context, color, font, onClickLink)

    @JvmStatic
    fun formatRecommendedTitle(title: CharSequence): CharSequence = title.toRecommendedItemFormattedTitle()
}
