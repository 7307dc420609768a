package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.core.text.HtmlCompat
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.util.ImageLoader
import app.metrics.getFriendlyName
import java.util.Locale

object FollowerCountFormatter {

    /**
     * The attribution line of [item], in [color]: its source (the author, else the site) if [showSource], the
     * title of [section] if [showSection], and how long ago it was posted if [showTime], joined by " · ".
     */
    @JvmStatic
    fun buildAttribution(context: Context, section: flipboard.service.Section?, item: flipboard.model.FeedItem, color: Int,
                         showSource: Boolean, showSection: Boolean, showTime: Boolean): CharSequence? {
        val parts = listOfNotNull(
            (item.authorDisplayName ?: item.sourceDomain).takeIf { showSource },
            section?.title.takeIf { showSection },
            flipboard.util.TimeUtil.formatTime(context, item.dateCreated * 1000).takeIf { showTime && item.dateCreated > 0 })
            .filter { it.isNotBlank() }
        if (parts.isEmpty()) return null
        return android.text.SpannableString(parts.joinToString(" · ")).apply {
            setSpan(android.text.style.ForegroundColorSpan(color), 0, length, 0)
        }
    }

    /** The text that stands for [item] where no image of it is shown: its title, else its text. */
    @JvmStatic
    fun format(item: flipboard.model.FeedItem): String? = item.strippedTitle ?: item.plainText

    /**
     * The line under [item]'s title in [section]: who it is by (its author, else its site), who flipped it when
     * someone did ("Flipped by", or "via" with [useShortFlipsLabel]; first name only with [compressCuratorName]), and,
     * with [includePluralizedArticles], the [articleCount] of the section it links to (0 leaves it out).
     */
    @JvmStatic
    fun getSubtitle(context: Context, section: flipboard.service.Section?, item: flipboard.model.FeedItem, articleCount: Int,
                    includePluralizedArticles: Boolean, compressCuratorName: Boolean, useShortFlipsLabel: Boolean): String? {
        val primary = item.getPrimaryItem()
        val original = primary.findOriginal()
        val parts = mutableListOf<String>()
        (original.authorDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: original.sourceDomain)?.let { parts.add(it) }
        val curator = primary.authorDisplayName?.trim()?.takeIf { original !== primary && it.isNotEmpty() && it != section?.title }
        if (curator != null) {
            val name = if (compressCuratorName) curator.substringBefore(' ') else curator
            parts.add(context.getString(if (useShortFlipsLabel) R.string.subtitle_flipped_by_short else R.string.subtitle_flipped_by, name))
        }
        if (includePluralizedArticles && articleCount > 0) {
            parts.add(context.resources.getQuantityString(R.plurals.subtitle_article_count, articleCount, articleCount))
        }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" • ")
    }

    /** Shows the "you agree to the Terms of Use and Privacy Policy" line, with working links, in [textView]. */
    @JvmStatic
    fun setupTermsText(textView: TextView, navFrom: String) {
        val context = textView.context
        val html = context.getString(R.string.first_run_terms_format, context.getString(R.string.terms_of_use_url), context.getString(R.string.privacy_policy_url))
        textView.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Shows [avatarUrl] as a round avatar ([name] for accessibility), ringed by a [borderThickness] px border of [borderColor]. */
    @JvmStatic
    @JvmOverloads
    fun loadAvatar(context: Context, name: String?, avatarUrl: String?, avatarView: FLMediaView, size: Int, borderThickness: Int, borderColor: Int = Color.WHITE) {
        avatarView.contentDescription = name
        if (borderThickness > 0) {
            avatarView.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(borderColor); setSize(size, size) }
            avatarView.setPadding(borderThickness, borderThickness, borderThickness, borderThickness)
        }
        ImageLoader.with(context).placeholder(R.drawable.avatar_default).circle().centerCrop().load(avatarUrl).into(avatarView)
    }

    /** [count] in short form for labels: 950, 1.2K, 3.4M. */
    @JvmStatic
    fun format(count: Long): String = when {
        count >= 1_000_000 -> String.format(Locale.getDefault(), "%.1fM", count / 1_000_000.0)
        count >= 1_000 -> String.format(Locale.getDefault(), "%.1fK", count / 1_000.0)
        else -> count.toString()
    }

    /** [metric]'s value with its name, e.g. "1.2K Followers". */
    @JvmStatic
    fun format(context: Context, metric: flipboard.model.Metric): String = "${metric.value} ${metric.getFriendlyName()}"

    /** A magazine's people for its cover: its author (from the meta, else [coverItem]), then its contributors. */
    @JvmStatic
    fun getContributors(section: flipboard.service.Section, coverItem: flipboard.model.FeedItem?): List<flipboard.gui.section.cover.ContributorItem> {
        val author = section.meta.author?.let { flipboard.gui.section.cover.ContributorItem(it.title ?: it.username.orEmpty(), it.image ?: it.imageURL?.let { url -> flipboard.model.Image(originalURL = url) }) }
            ?: coverItem?.authorDisplayName?.let { flipboard.gui.section.cover.ContributorItem(it, coverItem.authorImage) }
        val contributors = section.contributors.map { flipboard.gui.section.cover.ContributorItem(it.authorDisplayName.orEmpty(), it.authorImage) }
        return listOfNotNull(author) + contributors.filter { it.name.isNotEmpty() && it.name != author?.name }
    }

    /** "By A", "By A and B", "By A, B and C" or "By A, B and 3 others": at most [maxNames] names. Null without people. */
    @JvmStatic
    fun getContributorsText(contributors: List<flipboard.gui.section.cover.ContributorItem>, maxNames: Int): String? {
        if (contributors.isEmpty()) return null
        val context = flipboard.service.FlipboardManager.instance.appContext
        val names = contributors.map { it.name }
        val shown = names.take(maxOf(1, maxNames))
        val others = names.size - shown.size
        return when {
            others == 1 -> context.getString(R.string.section_cover_by_x_and_n_other_person_format, shown.joinToString(", "), others)
            others > 1 -> context.getString(R.string.section_cover_by_xx_and_n_others_format, shown.joinToString(", "), others)
            shown.size == 1 -> context.getString(R.string.toc_magazine_byline, shown[0])
            else -> context.getString(R.string.section_cover_by_xx_and_x_format, shown.dropLast(1).joinToString(", "), shown.last())
        }
    }

    /** A vertical gradient from clear to [color], in [steps] steps up to [maxAlphaPercent] % of its opacity (text over images). */
    @JvmStatic
    fun createGradient(color: Int, steps: Int, maxAlphaPercent: Int): android.graphics.drawable.Drawable {
        val colors = IntArray(steps) { i -> androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255 * maxAlphaPercent / 100 * i / (steps - 1)) }
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
    }

    /** One of the first [count] of [items] that has an image, picked at random; null if none has. */
    @JvmStatic
    fun randomItemWithImage(items: List<flipboard.model.FeedItem>?, count: Int): flipboard.model.FeedItem? =
        items.orEmpty().take(count).filter { it.getAvailableImage() != null }.randomOrNull()

    /** Who an image on a cover comes from: its credit, else its author or site. */
    @JvmStatic
    fun getBrandingText(item: flipboard.model.FeedItem): String? =
        item.imageAttribution?.takeIf { it.isNotBlank() } ?: item.authorDisplayName?.takeIf { it.isNotBlank() } ?: item.sourceDomain
    /** [bitmap] blurred by about [radius] px: shrunk that much, then drawn back at its size with smoothing. */
    @JvmStatic
    fun blurBitmap(context: Context, bitmap: android.graphics.Bitmap, radius: Int): android.graphics.Bitmap? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null
        val factor = maxOf(1, radius / 8)
        val small = android.graphics.Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / factor), maxOf(1, bitmap.height / factor), true)
        return android.graphics.Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
    /** A round avatar of [size] px showing the first letter of [name], for people without a picture. */
    @JvmStatic
    fun defaultAvatar(context: Context, name: String?, size: Int): android.graphics.drawable.Drawable {
        val px = size.coerceAtLeast(1)
        val bitmap = android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
        canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint)
        paint.apply { color = Color.WHITE; textSize = px / 2f; textAlign = android.graphics.Paint.Align.CENTER }
        canvas.drawText(name?.trim()?.take(1)?.uppercase().orEmpty(), px / 2f, px / 2f - (paint.ascent() + paint.descent()) / 2, paint)
        return android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
    }

    /** [count] with [singularRes] when it is one, else with [pluralRes] ("1 comment", "3 comments"). */
    @JvmStatic
    fun getCountText(resources: android.content.res.Resources, count: Int, singularRes: Int, pluralRes: Int): String =
        app.util.StringFormatter.format(resources.getString(if (count == 1) singularRes else pluralRes), count)

    /** Who posted [item] (a tap opens their profile) and, under it, its title. */
    @JvmStatic
    fun getDescriptionText(context: Context, item: flipboard.model.FeedItem): CharSequence {
        val text = android.text.SpannableStringBuilder(flipboard.util.FLTextUtil.getAuthorText(item, null, "social_card") ?: "")
        item.title?.takeIf { it.isNotBlank() }?.let { if (text.isNotEmpty()) text.append('\n'); text.append(it) }
        return text
    }
}
