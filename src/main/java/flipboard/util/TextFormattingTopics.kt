package flipboard.util

/** Text formats shared by the views. */
object TextFormatting {
    /** A topic's title as shown to the user: a hashtag ("#Travel"). */
    @JvmStatic
    fun formatTopicTitle(title: String?): String? =
        title?.trim()?.let { if (it.isEmpty() || it.startsWith("#")) it else "#$it" }

    // region helper-jj
    /**
     * [text] with the referring texts (else the titles) of [links] made links in [color] (and [font]) that call
     * [onClickLink]; only the "textLink" and "author" links unless [linkifyAll].
     */
    @JvmStatic
    fun formatLinkedText(text: CharSequence, links: List<flipboard.model.ValidSectionLink>?, color: Int, font: android.graphics.Typeface?,
                         linkifyAll: Boolean, onClickLink: ((flipboard.model.ValidSectionLink) -> Unit)?): CharSequence {
        val s = android.text.SpannableString.valueOf(text)
        links?.filter { linkifyAll || it.type == "textLink" || it.type == "author" }?.forEach { link ->
            val linked = (link.referringText ?: link.title)?.trim()?.takeIf { it.isNotEmpty() } ?: return@forEach
            val start = link.referringTextLoc?.getOrNull(0) ?: s.indexOf(linked)
            if (start < 0 || start + linked.length > s.length) return@forEach
            s.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: android.view.View) {
                    onClickLink?.invoke(link)
                }

                override fun updateDrawState(ds: android.text.TextPaint) {
                    ds.color = color
                }
            }, start, start + linked.length, android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            font?.let { s.setSpan(TypefaceSpan(it), start, start + linked.length, android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }
        }
        return s
    }
    // endregion helper-jj
    // region helper-gg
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
    // endregion helper-gg
}
