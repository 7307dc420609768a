/*
 * A horizontal attribution row that shows who shared, flipped, liked or tweeted a feed item, with
 * a face pile, a badge icon, a one-line title and a subtitle. The row is filled by bindReferredBy
 * or bindItem: each stores item and section in fields, picks the items to display, then passes
 * them to buildTitle, buildSubtitle, buildFacePileList and setBadge. The build methods read those
 * stored fields as well as their argument, so a bind call must come first. The inverted property
 * only recolors the two text views and can be set before or after binding.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.StringFormatter
import flipboard.gui.FLTextView
import flipboard.gui.ViewBindings
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FLTextUtil
import flipboard.util.TimeUtil
import flipboard.util.TypefaceSpan

class ItemActionBarAttribution : LinearLayout {

    /**
     * Views resolved from the layout inflated in the constructors; they are first touched after
     * inflation, when avatarView's size is set.
     */
    private val avatarView: OverlappingFacePileView by ViewBindings.bindView(this, ResourceIds.attribution_face_pile)
    private val badgeView: AttributionBadgeView by ViewBindings.bindView(this, ResourceIds.attribution_badge)
    private val titleView: FLTextView by ViewBindings.bindView(this, ResourceIds.attribution_title)
    private val subtitleView: FLTextView by ViewBindings.bindView(this, ResourceIds.attribution_subtitle)

    /**
     * Set by both bind methods and read by buildTitle and buildSubtitle; calling either before a
     * bind throws UninitializedPropertyAccessException.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section

    /**
     * All three constructors do the same steps; inflation must happen before avatarView is
     * touched, because that view only exists once the layout is inflated.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(LayoutRes.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(DimenRes.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(LayoutRes.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(DimenRes.section_item_cover_facepile_avatar_size)
    }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(LayoutRes.attribution_item_action_bar, this)
        orientation = HORIZONTAL
        avatarView.avatarSize = resources.getDimensionPixelSize(DimenRes.section_item_cover_facepile_avatar_size)
    }

    /**
     * True gives 50% white text, false gives black; only the title and subtitle change, while the
     * badge and face pile keep their look.
     */
    var inverted: Boolean = false
        set(value) {
            field = value
            val color = AppUtils.getColor(context, if (value) ColorRes.white_50 else ColorRes.black)
            for (view in listOf(titleView, subtitleView)) {
                view.setTextColor(color)
                view.applyInverted(value)
            }
        }


    /**
     * Shows the items that referred this one, or hides the whole row when the list is null or
     * empty.
     */
    fun bindReferredBy(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        val referredByItems = item.referredByItems

        val firstItem: FeedItem? = referredByItems?.firstOrNull()
        val items: List<FeedItem>? = referredByItems

        if (firstItem == null || items == null) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            val displayAuthor = firstItem.authorSectionLink?.description
            // Grouping only happens when the first referrer has neither plain text nor an author
            // description, so a referral with its own words is always shown alone.
            val shouldGroup = (firstItem.plainText.isNullOrEmpty() && displayAuthor.isNullOrEmpty()) // don't group if there is any text
            val itemsToDisplay = when {
                shouldGroup -> {
                    // Keeps items of the first item's type, one per username, first occurrence
                    // winning. Example: [like by a, like by b, like by a, flip by c] becomes [like
                    // by a, like by b]. All null usernames fold into one entry.
                    items.filter { it.type == firstItem.type }.distinctBy { it.authorUsername }
                }
                else -> {
                    listOf(firstItem)
                }
            }

            // Title
            titleView.text = buildTitle(itemsToDisplay)
            // The title is limited to one line.
            FLTextUtil.truncateToLines(titleView, 1)

            // Subtitle
            val subtitle: CharSequence? = buildSubtitle(itemsToDisplay)
            // The subtitle is truncated only when buildSubtitle's result is a SpannedString; other
            // result types are set without this call.
            if (subtitle is SpannedString) {
                FLTextUtil.truncateToLines(subtitleView, 1)
            }
            subtitleView.text = subtitle

            avatarView.setFacePileList(buildFacePileList(itemsToDisplay))
            // Tapping the face pile opens the author's section only when exactly one item is
            // shown; a grouped pile does nothing on tap.
            avatarView.setOnClickListener {
                if (itemsToDisplay.size == 1) {
                    itemsToDisplay.firstOrNull()?.authorSectionLink?.let { sectionLink ->
                        SectionLauncher.of(sectionLink).launch(context, "layout")
                    }
                }
            }

            // Badge
            setBadge(firstItem)
        }
    }

    /**
     * Binds a single item; unlike bindReferredBy it never changes this row's visibility.
     */
    fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val itemsToDisplay = when {
            // A status whose primary item is a flip and whose original is a different item is
            // shown through that original, so its author and badge appear.
            item.isStatus && item.getPrimaryItem().isAttributionAdd() && item.findOriginal() != item -> {
                listOf(item.findOriginal())
            }
            else -> {
                listOf(item)
            }
        }
        val firstItem = itemsToDisplay.first()
        titleView.text = buildTitle(itemsToDisplay)
        subtitleView.text = buildSubtitle(itemsToDisplay)
        avatarView.setFacePileList(buildFacePileList(itemsToDisplay))

        // Badge
        setBadge(firstItem)
    }

    /**
     * The branches are tried in order and the first match wins. The first three test the stored
     * item and its primary item, not the list; only the last two look at the list size. When no
     * branch matches, the result is empty.
     */
    fun buildTitle(items: List<FeedItem>): CharSequence {
        val firstItem: FeedItem = items.first()
        val primaryItem = item.getPrimaryItem()

        return SpannableStringBuilder().apply {
            when {
                primaryItem.isRetweetText -> {
                    val original = firstItem.findOriginal()

                    append(FLTextUtil.getAuthorText(original, section, "layout"))
                    original.authorUsername?.let {
                        append(" ")
                        append(buildUsernameText(it))
                    }
                }
                // Unlike the retweet case above, the author text is only added when the original
                // has a display name, but the username still follows.
                item.isStatus && item.isAttributionAdd() && item.findOriginal() != item -> {
                    val original = item.findOriginal()

                    if (original.authorDisplayName != null) {
                        append(FLTextUtil.getAuthorText(original, section, "layout"))
                    }
                    original.authorUsername?.let {
                        append(" ")
                        append(buildUsernameText(it))
                    }
                }
                firstItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem -> {
                    // An item whose author belongs to the current section gets a bold name with no
                    // link, since its link would lead to the section already shown.
                    if (isFromSection(item, section)) {
                        val builder = SpannableStringBuilder(item.authorDisplayName ?: "")
                        val typeFace = TypefaceSpan(FlipboardManager.instance.getTypeface("bold"))
                        builder.setSpan(typeFace, 0, builder.length, 0)
                        this.append(builder)
                    } else if (item.authorDisplayName != null) {
                        append(FLTextUtil.getAuthorText(item, section, "layout"))
                    }
                    item.authorUsername?.let {
                        append(" ")
                        append(buildUsernameText(it))
                    }
                }
                items.size == 1 -> {
                    val authorText = FLTextUtil.getAuthorText(firstItem, section, "layout")
                    if (authorText != null) {
                        append(authorText)
                        if (firstItem.isAttributionTweet() && firstItem.authorUsername != null) {
                            append(" ")
                            append(buildUsernameText(firstItem.authorUsername!!))
                        }
                    }
                }
                // Multi-author text. Example: 3 items named after "Ann" use the plural format with
                // count 2; 2 items use the singular format with count 1. A blank first name yields
                // an empty title.
                items.size > 1 -> {
                    val name = firstItem.authorDisplayName
                    if (!name.isNullOrEmpty()) {
                        // Text
                        val format = if (items.size > 2) StringResources.multiple_person_like_plural_format else StringResources.multiple_person_like_singular_format
                        append(StringFormatter.format(resources.getString(format), name, items.size - 1))

                        // Span
                        val start = this.indexOf(name)
                        val colorSpan = object : FLTextUtil.ColoredClickableSpan(Color.BLACK) {
                            override fun onClick(widget: View) {
                                firstItem.authorSectionLink?.let { sectionLink ->
                                    SectionLauncher.of(sectionLink).launch(context, "layout")
                                }
                            }

                            // Only the paint color is set, so ClickableSpan's default link
                            // styling, such as the underline, is not applied.
                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = color
                            }
                        }
                        setSpan(colorSpan, start, start + name.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                        // Typeface
                        val typeFace = TypefaceSpan(FlipboardManager.instance.getTypeface("bold"))
                        setSpan(typeFace, start, start + name.length, 0)
                    }
                }
            }
        }
    }

    /**
     * Picks one subtitle by the first matching branch, then appends the relative time if the first
     * item has a creation date. The result is null when no branch matches and there is no date.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val firstItem = items.first()
        val primaryItem = item.getPrimaryItem()

        val text: CharSequence? = when {
            primaryItem.isRetweetText -> {
                val name = primaryItem.authorDisplayName

                // A null or empty retweeter name skips formatting and returns that name unchanged
                // (null or "").
                if (name != null && name.isNotEmpty()) {
                    // As in the title, a retweeter from this section is shown as bold text with no
                    // link, followed by the grey username.
                    if (isFromSection(primaryItem, section)) {
                        val builder = SpannableStringBuilder(name)
                        val typeFace = TypefaceSpan(FlipboardManager.instance.getTypeface("bold"))
                        builder.setSpan(typeFace, 0, builder.length, 0)

                        val username = primaryItem.authorUsername
                        if (username != null)  {
                            builder.append(" ").append(buildUsernameText(username))
                        }

                        formatWithSequence(StringResources.attribution_retweet_subtitle, builder)
                    } else {
                        val text = FLTextUtil.getAuthorText(primaryItem, section, "layout")
                        if (text != null) {
                            formatWithSequence(StringResources.attribution_retweet_subtitle, text)
                        } else {
                            null
                        }
                    }
                } else {
                    name
                }
            }
            // Quote tweet: the subtitle names the original's author in bold, using an empty string
            // when the name is null.
            primaryItem.isAttributionTweet() && primaryItem.findOriginal() != primaryItem -> {
                val original = primaryItem.findOriginal()
                val builder = SpannableStringBuilder(original.authorDisplayName ?: "")
                val typeFace = TypefaceSpan(FlipboardManager.instance.getTypeface("bold"))
                builder.setSpan(typeFace, 0, builder.length, 0)

                original.authorUsername?.let {
                    builder.append(" ").append(buildUsernameText(it))
                }
                formatWithSequence(StringResources.attribution_quote_tweet_subtitle, builder)
            }
            firstItem.isAttributionAdd() -> {
                val link = firstItem.magazineSectionLink
                val name = link?.title

                if (name != null && name.isNotBlank()) {
                    // A flip into the magazine being viewed shows plain "flipped" text rather than
                    // a link back to the same magazine.
                    if (section.tocSection.remoteid != link?.remoteid) {
                        val formatString = context.resources.getString(StringResources.added_to_magazine_format)
                        buildLinkedText(formatString, name, object : FLTextUtil.ColoredClickableSpan(ColorRes.brand_red) {
                            override fun onClick(widget: View) {
                                SectionLauncher.of(link).launch(context, "layout")
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.color = color
                            }
                        })
                    } else {
                        context.resources.getString(StringResources.flipped_this_story)
                    }
                } else {
                    context.resources.getString(StringResources.flipped_this_story)
                }
            }
            firstItem.isAttributionLike() -> {
                context.resources.getString(StringResources.liked_this_story)
            }
            firstItem.isAttributionTweet() -> {
                // The author's section description takes priority; the stock tweeted text is used
                // only when it is null or empty.
                var subtitle: String? = firstItem.authorSectionLink?.description
                if (subtitle.isNullOrEmpty()) {
                    subtitle = context.resources.getString(StringResources.tweeted_this_story)
                }
                subtitle
            }
            else -> {
                null
            }
        }

        var subtitle = text
        // dateCreated is in seconds and is turned into milliseconds for formatting, e.g. 1000
        // becomes 1000000; 0 or less means no time is shown.
        if (firstItem.dateCreated > 0) {
            val time = TimeUtil.formatTime(context, firstItem.dateCreated * 1000, true)
            subtitle = if (text != null) {
                // Save current spans and apply them again after applying formatting.
                val currentSpans = (subtitle as? Spannable)?.getSpans(0, subtitle.length, Any::class.java)?.let { spans ->
                    val spanBuilderList = ArrayList<SpanRange>(spans.size)
                    for (span in spans.indices) {
                        spanBuilderList.add(SpanRange(spans[span], (subtitle as Spannable).getSpanStart(spans[span]), (subtitle as Spannable).getSpanEnd(spans[span])))
                    }
                    spanBuilderList
                }

                // The format receives the subtitle and the time. The saved spans are put back at
                // their old offsets, which line up only if the subtitle starts the formatted text.
                val content = StringFormatter.format(context.getString(StringResources.publisher_author_attribution_format), subtitle, time)

                // Both paths return here, so the final return below is only reached when there is
                // no date.
                return if (currentSpans == null) {
                    content
                } else {
                    val spannable = SpannableString(content)
                    currentSpans.forEach {
                        it.apply {
                            spannable.setSpan(span, start, end, 0)
                        }
                    }
                    return spannable
                }
            } else {
                // With no subtitle text, the time alone becomes the subtitle.
                time
            }
        }

        return subtitle
    }

    private fun setBadge(item: FeedItem) {
        // Flip is checked before like, and like before tweet, so an item matching several gets the
        // first badge; an item matching none hides the badge.
        val type: AttributionBadgeView.BadgeType? = when {
            item.isAttributionAdd() -> {
                AttributionBadgeView.BadgeType.ADD
            }
            item.isAttributionLike() -> {
                AttributionBadgeView.BadgeType.LIKE
            }
            item.isAttributionTweet() -> {
                AttributionBadgeView.BadgeType.TWEET
            }
            else -> {
                null
            }
        }
        if (type != null) {
            badgeView.setAttribution(type)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * A retweet anywhere in the list replaces the whole pile with the single face of the original
     * author. If that author has no display name, the normal per-item pile is built instead.
     */
    private fun buildFacePileList(items: List<FeedItem>): List<OverlappingFacePileView.Face> {
        // Show face pile of retweet author if any
        val retweet = items.firstOrNull { it.isRetweetText }
        val original = if (retweet != null && retweet.isRetweetText) retweet.findOriginal() else null
        if (original != null) {
            val name = original.authorDisplayName
            if (name != null) {
                return listOf(OverlappingFacePileView.Face(name, original.authorImage?.getSmallestAvailableUrl()))
            }
        }
        // Show face pile of feed item authors
        val list = ArrayList<OverlappingFacePileView.Face>()
        // Items without a display name are skipped, so the pile can be shorter than the list or
        // empty.
        for (i in items) {
            val name = i.authorDisplayName
            (if (name != null) {
                OverlappingFacePileView.Face(name, i.authorImage?.getSmallestAvailableUrl())
            } else {
                null
            })?.let { face ->
                list.add(face)
            }
        }
        return list
    }

    private fun buildUsernameText(username: String): SpannableString {
        // The username goes through the username format resource and is colored light grey across
        // its whole length.
        val text = StringFormatter.format(context.getString(StringResources.flipboard_username_format), username)
        val spannable = SpannableString(text)
        val color = AppUtils.getColor(context, ColorRes.gray_light)
        spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * Matches when the section's remoteId contains the author link id anywhere, not only when they
     * are equal; a missing link or id gives false. Example: section id "sec/abc" and author id
     * "abc" match.
     */
    private fun isFromSection(item: FeedItem, section: Section): Boolean {
        val itemId: String? = item.authorSectionLink?.remoteid
        return itemId != null && section.remoteId.contains(itemId)
    }

    /**
     * Formats the name into the format string, then makes the name bold and clickable. The span
     * starts where "%s" stood in the raw format, which matches the formatted text only if nothing
     * before "%s" changes length when formatted. Example: "Added to %s" with "Tech" gives a span
     * over 9 to 13.
     */
    private fun buildLinkedText(format: String, name: String,
                                colorSpan: FLTextUtil.ColoredClickableSpan): SpannableStringBuilder {
        val index = format.indexOf("%s")
        val text = StringFormatter.format(format, name)
        val end = index + name.length - 0
        val builder = SpannableStringBuilder(text)
        builder.setSpan(colorSpan, index, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        val typeFace = TypefaceSpan(FlipboardManager.instance.getTypeface("bold"))
        builder.setSpan(typeFace, index, end, 0)
        return builder
    }

    /**
     * Splices the sequence in place of the first "%s" by hand, so its spans survive, unlike a
     * string format call. Example: "by %s!" with "Ann" gives "by " + "Ann" + "!". The format must
     * contain "%s", otherwise subSequence gets index -1 and throws.
     */
    private fun formatWithSequence(formattedStringId: Int, sequence: CharSequence): SpannableStringBuilder {
        val formattedString = context.resources.getString(formattedStringId)
        val index = formattedString.indexOf("%s")
        val head = formattedString.subSequence(0, index)
        val tail = formattedString.subSequence(index + 2, formattedString.length)
        return SpannableStringBuilder().apply {
            append(head)
            append(sequence)
            append(tail)
        }
    }
}
