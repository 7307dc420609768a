package flipboard.util

import android.widget.TextView
import kotlin.math.ceil

object FLTextUtil {
    /** Width in pixels of [text] drawn with [textView]'s paint, without padding. */
    fun measureTextWidth(textView: TextView, text: CharSequence): Int =
        ceil(textView.paint.measureText(text, 0, text.length)).toInt()
}
