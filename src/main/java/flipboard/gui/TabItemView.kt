package flipboard.gui

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet

/**
 * Title of one tab. While the selection indicator slides over it, the part of the title under the
 * indicator (from [setIndicator]'s left to right offset) is drawn in the selected colour.
 */
open class TabItemView : FLTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setTabTextSize(unit: Int, size: Float) = setTextSize(unit, size)

    fun setIndicator(unselectedColor: Int, selectedColor: Int, leftOffset: Int, rightOffset: Int) {
        val w = width.toFloat()
        paint.shader = if (w <= 0f || unselectedColor == selectedColor) null else {
            val l = (leftOffset / w).coerceIn(0f, 1f)
            val r = (rightOffset / w).coerceIn(l, 1f)
            LinearGradient(0f, 0f, w, 0f,
                intArrayOf(unselectedColor, unselectedColor, selectedColor, selectedColor, unselectedColor, unselectedColor),
                floatArrayOf(0f, l, l, r, r, 1f), Shader.TileMode.CLAMP)
        }
        invalidate()
    }
}
