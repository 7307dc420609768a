package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.TextPaint
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.widget.TextView
import flipboard.model.toValidSectionLink
import kotlin.math.ceil

/** Styling of parts of a text. */
object FLTextUtil {
    /** Shows each occurrence of [part] in [text] in [typeface]'s style (bold, italic). */
    @JvmStatic
    fun applyTypeface(text: SpannableStringBuilder, part: String?, typeface: Typeface) {
        if (part.isNullOrEmpty()) return
        var start = text.indexOf(part)
        while (start >= 0) {
            text.setSpan(StyleSpan(typeface.style), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = text.indexOf(part, start + part.length)
        }
    }

    /** Appends [part] to [text] in [color]. */
    @JvmStatic
    fun appendColorSpan(text: SpannableStringBuilder, part: String, color: Int) {
        val start = text.length
        text.append(part)
        text.setSpan(ForegroundColorSpan(color), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Width in pixels of [text] drawn with [textView]'s paint, without padding. */
    fun measureTextWidth(textView: TextView, text: CharSequence): Int =
        ceil(textView.paint.measureText(text, 0, text.length)).toInt()

    /**
     * Whether [length] characters of [textSize] pixels fit in [width] x [height] pixels within [maxLines] lines,
     * counting a character [charsPerEm] times narrower than the text size.
     */
    fun fitsWithinLines(charsPerEm: Double, width: Int, height: Int, length: Int, maxLines: Int, textSize: Int, lineSpacing: Float): Boolean {
        if (width <= 0 || textSize <= 0) return false
        val charsPerLine = maxOf(1, (width * charsPerEm / textSize).toInt())
        val lines = (length + charsPerLine - 1) / charsPerLine
        return lines <= maxLines && lines * (textSize + lineSpacing) <= height
    }

    /** A web address in a text, drawn in [color]; a tap opens it. */
    class FLURLSpan(url: String, private val color: Int) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
        }
    }

    /** Ends [textView]'s text with an ellipsis after [lines] lines. */
    @JvmStatic
    fun truncateToLines(textView: TextView, lines: Int) {
        textView.maxLines = lines
        textView.ellipsize = android.text.TextUtils.TruncateAt.END
    }

    /** [item]'s author name in bold; a tap opens the author's profile (unless [section] is that profile). Null without a name. */
    @JvmStatic
    fun getAuthorText(item: flipboard.model.FeedItem, section: flipboard.service.Section?, navFrom: String): CharSequence? {
        val name = item.authorDisplayName?.takeIf { it.isNotBlank() } ?: return null
        val text = SpannableStringBuilder(name)
        val link = item.authorSectionLink
        if (link != null && link.remoteid != section?.remoteId) {
            text.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: android.view.View) = flipboard.gui.section.SectionLauncher.of(link).launch(widget.context, navFrom)
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }
            }, 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        text.setSpan(TypefaceSpan(flipboard.service.FlipboardManager.instance.getTypeface("bold")), 0, text.length, 0)
        return text
    }

    /** A tappable part of a text, drawn in [color] without underline. */
    abstract class ColoredClickableSpan(val color: Int) : android.text.style.ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
    /** Appends [part] to [text] as a [span] (a tappable part). */
    @JvmStatic
    fun appendSpan(text: SpannableStringBuilder, part: String, span: Any) {
        val start = text.length
        text.append(part)
        text.setSpan(span, start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Appends [part] to [text] in [typeface]. */
    @JvmStatic
    fun appendStyled(text: SpannableStringBuilder, part: String, typeface: Typeface) {
        val start = text.length
        text.append(part)
        text.setSpan(TypefaceSpan(typeface), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** [text] with the parts that [links] refer to made links (in [color], [font]) that open their section; web addresses open too. */
    @JvmStatic
    @JvmOverloads
    fun linkifyText(text: String?, links: List<flipboard.model.FeedSectionLink>?, section: flipboard.service.Section?, ad: flipboard.model.Ad?,
                    navFrom: String, color: Int = android.graphics.Color.BLACK, font: Typeface? = null): CharSequence =
        text.orEmpty().toLinkifiedText(links?.mapNotNull { it.toValidSectionLink() }, color, font, true) { link ->
            flipboard.gui.section.SectionLauncher.of(link, ad, section).launch(flipboard.service.FlipboardManager.instance.appContext, navFrom, null, null, false) {
                it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }

    /** Lets the links in [textView]'s text be tapped. */
    @JvmStatic
    fun enableLinkMovement(textView: TextView) {
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }
}
