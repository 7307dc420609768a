package app.util

import java.util.Locale

/** String.format in the user's locale that never throws on a bad format: it falls back to the format itself. */
object StringFormatter {

    @JvmStatic
    fun format(format: String, vararg args: Any?): String = try {
        String.format(Locale.getDefault(), format, *args)
    } catch (e: java.util.IllegalFormatException) {
        format
    }

    /** [text] with its HTML marks (`<b>` …) as styles. */
    @JvmStatic
    fun formatText(text: String): CharSequence = android.text.Html.fromHtml(text, android.text.Html.FROM_HTML_MODE_LEGACY)
}
