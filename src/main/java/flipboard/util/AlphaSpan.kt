/*
 * A text span that fades text by multiplying the paint's current alpha by a fixed factor, keeping
 * red, green and blue as they are.
 */
package flipboard.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

internal class AlphaSpan(private val alphaFactor: Float) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(ds: TextPaint) {
        val oldColor = ds.color
        // For example, alpha 255 with factor 0.5 gives 127.5, which rounds to 128.
        val alpha = (Color.alpha(oldColor) * alphaFactor).roundToInt()
        ds.color = Color.argb(alpha, Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor))
    }
}
