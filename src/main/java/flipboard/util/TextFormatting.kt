/*
 * Extension and top-level helpers that turn feed data into display text: bylines from feed items
 * or contributor lists, relative ages and dates from timestamps, and spanned titles and links.
 * Timestamps arrive as UTC epoch seconds and are multiplied by 1000 before being compared with the
 * millisecond clock. toLinkifiedText is the shared span builder: getByline and
 * ArticleTextFormatter's byline both route through it. It first styles matched section links and
 * then wraps every web URL it finds.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import app.resources.StringResources
import app.util.AppUtils
import app.util.StringFormatter
import flipboard.gui.section.cover.ContributorItem
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.concurrent.TimeUnit

fun FeedItem.getByline(context: Context, noticeColor: Int,
              noticeFont: Typeface? = null,
              onClickLink: ((ValidSectionLink) -> Unit)? = null): CharSequence? {
    var author = this.authorDisplayName
    val authorSectionLink = this.authorSectionLink
    // A section link's title overrides the display name, but a link whose title is null keeps the
    // display name.
    if (authorSectionLink != null) {
        author = authorSectionLink.title ?: author
    }
    if (author != null) {
        val trimmedAuthor = AppUtils.trimToNull(author)
        if (trimmedAuthor != null) {
            val clickString = StringFormatter.format(context.getString(StringResources.toc_magazine_byline), trimmedAuthor)
            val tocSectionLinks = this.sectionLinks
            // Section links that fail toValidSectionLink conversion are dropped. When the item has
            // no section links, the list is null and only URL spans are applied.
            val linksList = tocSectionLinks?.map { it.toValidSectionLink() }?.filterNotNull()
            return clickString.toLinkifiedText(linksList, noticeColor, noticeFont, onClickLink = onClickLink)
        }
    }
    return null
}

fun formatRelativeAge(utcEpochSeconds: Long, context: Context, shortForm: Boolean): CharSequence {
    val timeDelta = System.currentTimeMillis() - utcEpochSeconds * 1000

    // Anything up to one week old (604,800,000 ms) gets relative wording. A future timestamp also
    // lands here because its delta is negative, and the relative formatters clamp that to zero,
    // which reads as just now. Older items show a date without a time.
    if (timeDelta <= 7 * 24 * 60 * 60 * 1000 /* week */) {
        return if (shortForm) formatRelativeTimeShort(utcEpochSeconds, context) else formatRelativeTimeLong(utcEpochSeconds, context)
    } else {
        return formatDateTime(utcEpochSeconds, context, false)
    }
}

fun formatRelativeTimeShort(utcEpochSeconds: Long, context: Context): CharSequence {
    // Negative deltas from future timestamps are clamped to zero. For example, 90 minutes is
    // 5,400,000 ms, which is past the hour bucket but under 24 hours, so toHours gives 1 for the
    // hour format. Likewise, 30 hours reads as yesterday and 50 hours as 2 days.
    val timeDelta = Math.max(0, System.currentTimeMillis() - utcEpochSeconds * 1000)

    if (timeDelta < 1 * 60 * 1000 /* 1 minute */) {
        return context.getString(StringResources.just_now)
    } else if (timeDelta < 60 * 60 * 1000 /* 1 hour */) {
        return StringFormatter.format(context.getString(StringResources.n_m_format), TimeUnit.MILLISECONDS.toMinutes(timeDelta))
    } else if (timeDelta < 24 * 60 * 60 * 1000 /* 24 hours */) {
        return StringFormatter.format(context.getString(StringResources.n_h_format), TimeUnit.MILLISECONDS.toHours(timeDelta))
    } else if (timeDelta < 48 * 60 * 60 * 1000 /* 48 hours */) {
        return context.getString(StringResources.yesterday)
    } else {
        return StringFormatter.format(context.getString(StringResources.n_d_format), TimeUnit.MILLISECONDS.toDays(timeDelta))
    }
}

fun formatRelativeTimeLong(utcEpochSeconds: Long, context: Context): CharSequence {
    // Uses the same buckets as the short form plus two singular cases: 1–2 minutes and 1–2 hours
    // use fixed strings, so the count formats start at 2. For example, 150 s truncates to 2
    // minutes.
    val timeDelta = Math.max(0, System.currentTimeMillis() - utcEpochSeconds * 1000)

    if (timeDelta < 1 * 60 * 1000 /* 1 minute */) {
        return context.getString(StringResources.just_now)
    } else if (timeDelta < 2 * 60 * 1000 /* 2 minutes */) {
        return context.getString(StringResources._1_minute_ago)
    } else if (timeDelta < 60 * 60 * 1000 /* 1 hour */) {
        return StringFormatter.format(context.getString(StringResources.n_minutes_ago_format), TimeUnit.MILLISECONDS.toMinutes(timeDelta))
    } else if (timeDelta < 2 * 60 * 60 * 1000 /* 2 hours */) {
        return context.getString(StringResources._1_hour_ago)
    } else if (timeDelta < 24 * 60 * 60 * 1000 /* 24 hours */) {
        return StringFormatter.format(context.getString(StringResources.n_hours_ago_format), TimeUnit.MILLISECONDS.toHours(timeDelta))
    } else if (timeDelta < 48 * 60 * 60 * 1000 /* 48 hours */) {
        return context.getString(StringResources.yesterday)
    } else {
        return StringFormatter.format(context.getString(StringResources.n_days_ago_format), TimeUnit.MILLISECONDS.toDays(timeDelta))
    }
}

fun formatDateTime(utcEpochSeconds: Long, context: Context, shortForm: Boolean): CharSequence {
    // shortForm adds the time of day to the date.
    val flags = if (shortForm) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME else DateUtils.FORMAT_SHOW_DATE
    return DateUtils.formatDateTime(context, utcEpochSeconds * 1000, flags)
}

/**
 * Take in text that may contain URLs and optionally add web links and style it accordingly.
 * Optionally a [List] of [ValidSectionLink] can be given, and in that case any text matching them will be
 * linkified and the callback executed when tapped.
 *
 * The receiver is text that may contain URLs and other strings to be linkified and instrumented
 * with click handlers.
 * @param sourceLinks List of links to use to linkify the text.
 * @param linkColor color for the linked text.
 * @param linkFont font for the `TypefaceSpan` assigned to the linked text.
 * @param linkifyAll whether to try linkifying all of the [sourceLinks], or only the ones of type
 * "textLink" or "author".
 * @param onClickLink an optional callback to execute when a link is tapped.
 * @return a linkified `CharSequence`
 */
fun CharSequence.toLinkifiedText(sourceLinks: List<ValidSectionLink>?, linkColor: Int,
                    linkFont: Typeface? = null, linkifyAll: Boolean = false,
                    onClickLink: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    val s = SpannableString.valueOf(this)
    // Without linkifyAll, only links typed "textLink" or "author" are considered. A null list
    // skips straight to URL detection.
    val links = if (linkifyAll) sourceLinks else sourceLinks?.filter { it.type == "textLink" || it.type == "author" }
    links?.forEach { link ->
        var referredText = link.referringText?.let { AppUtils.trimToNull(it) }
        if (referredText == null) referredText = link.title?.let { AppUtils.trimToNull(it) }

        if (referredText != null) {
            // An explicit referringTextLoc offset wins over searching. Otherwise the first
            // occurrence is used, so repeated text is styled only once, and a failed search
            // returns -1, which skips the link.
            val start = link.referringTextLoc?.getOrNull(0) ?: s.indexOf(referredText)
            val end = start + referredText.length
            if (start > -1) {
                if (onClickLink != null) {
                    s.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            onClickLink(link)
                        }

                        // Sets only the colour and does not call the superclass, so the default
                        // underline is not drawn.
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = linkColor
                        }
                    }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                if (linkFont != null) {
                    s.setSpan(TypefaceSpan(linkFont), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
    // URL matching runs after the section-link spans are set, so a URL inside a linked phrase gets
    // both spans.
    val m = Patterns.WEB_URL.matcher(s)
    while (m.find()) {
        val start = m.start()
        val end = m.end()
        s.setSpan(FLTextUtil.FLURLSpan(m.group(), linkColor), start, end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return s
}


fun String.getDomain(): String? {
    val httpUrl = this.toHttpUrlOrNull()
    val host = httpUrl?.host
    // Returns null for strings that OkHttp cannot parse as an HTTP or HTTPS URL, and for hosts
    // listed in ImageAttributionDomainBlacklist.
    return if (host != null && ConfigSettings.instance.ImageAttributionDomainBlacklist.contains(host)) {
        null
    } else {
        host
    }
}

fun List<ContributorItem>.toByline(context: Context): CharSequence? {
    val nonNullAuthors: List<String> = map { it.name }

    return when {
        isEmpty() -> return null
        size == 1 -> StringFormatter.format(context.getString(StringResources.toc_magazine_byline), nonNullAuthors[0])
        size == 2 -> StringFormatter.format(context.getString(StringResources.section_cover_by_xx_and_x_format),
                nonNullAuthors.first(), nonNullAuthors.last())
        // With more than two contributors, the byline shows the first name plus the count of the
        // rest; for example, four contributors give the first name and 3.
        size > 2 -> {
            val summarySize = size - 1
            val template = when (summarySize) {
                1 -> StringResources.section_cover_by_x_and_n_other_person_format
                else -> StringResources.section_cover_by_xx_and_n_others_format
            }
            return StringFormatter.format(context.getString(template), nonNullAuthors.first(), summarySize)
        }
        else -> return null
    }
}

fun CharSequence.toFormattedTopicTitle(): CharSequence {
    val builder = SpannableStringBuilder()
    val span = AlphaSpan(.5f)
    val start = builder.length
    val topicTypeface = FlipboardManager.instance.topicTypeface
    val font = TypefaceSpan(topicTypeface)
    // Only the "#" prefix carries the topic typeface and half alpha. The spans are
    // INCLUSIVE_EXCLUSIVE, so text appended at their end is not pulled into them and the title
    // keeps its own styling.
    builder.append("#").setSpan(font, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(span, start, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    // Copies the builder into an immutable SpannedString, so callers cannot alter its spans.
    return SpannedString(builder)
}

fun CharSequence.toRecommendedItemFormattedTitle(): CharSequence {
    val builder = SpannableStringBuilder()
    // Uses the same layout as the topic title, but with the recommended typeface and full alpha on
    // the "#".
    val recommendedColor = AlphaSpan(1f)
    val pos = builder.length
    val recommendedTypeFace = FlipboardManager.instance.recommendedTypeface
    builder.append("#").setSpan(TypefaceSpan(recommendedTypeFace), pos, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.setSpan(recommendedColor, pos, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}

/**
 * Splits only on single spaces, so repeated spaces survive as empty pieces and other whitespace
 * does not start a new word; for example, "new york" becomes "New York".
 */
fun CharSequence.capitalizeWords() = split(" ").map { it.capitalize() }.joinToString(" ")
fun CharSequence.hashTagSubstring(substring: String): CharSequence {
    // The substring must occur in the text. If it is missing, indexOf returns -1 and the insert
    // throws; otherwise only the first occurrence gets the '#'.
    return StringBuilder(this).insert(indexOf(substring), '#').toString()
}
