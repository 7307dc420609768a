package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

/**
 * Title of one tab. While the selection indicator slides over it, the part of the title under the
 * indicator (from [setIndicator]'s left to right offset) is drawn in the selected colour.
 */
open class TabItemView : FLTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var unselectedColor = 0
    private var selectedColor = 0
    private var indicatorLeft = 0
    private var indicatorRight = 0

    fun setTabTextSize(unit: Int, size: Float) = setTextSize(unit, size)

    fun setIndicator(unselectedColor: Int, selectedColor: Int, leftOffset: Int, rightOffset: Int) {
        this.unselectedColor = unselectedColor
        this.selectedColor = selectedColor
        indicatorLeft = leftOffset
        indicatorRight = rightOffset
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (unselectedColor == selectedColor) {
            super.onDraw(canvas)
            return
        }
        paint.color = unselectedColor
        setTextColor(unselectedColor)
        super.onDraw(canvas)
        canvas.save()
        canvas.clipRect(indicatorLeft, 0, indicatorRight, height)
        setTextColor(selectedColor)
        super.onDraw(canvas)
        canvas.restore()
    }
}
