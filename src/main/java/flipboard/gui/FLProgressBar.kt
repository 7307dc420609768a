/*
 * Draws a horizontal bar split at the progress percentage: the left part is painted in the
 * complete color and the rest in the incomplete color, each filling the full height. Colors come
 * from XML attributes when the view is inflated, and changing progress schedules a redraw.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import flipboard.R
import app.util.MathUtil.clamp

/**
 * Notify the user of a progress update
 *
 */
class FLProgressBar : View {
    /**
     * Meant as a percentage from 0 to 100. Values outside that range are stored as given and
     * clamped only when drawing. A redraw is requested only when the value actually changes.
     */
    var progress = 0f
        set(progress) {
            if (field != progress) {
                field = progress
                invalidate()
            }
        }

    private val paint = Paint()
    private var completeColor = Color.BLACK
    private var incompleteColor = Color.LTGRAY

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        parseAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        parseAttributes(context, attrs)
    }

    /**
     * With no attrs, or when an attribute is absent, the black and light-gray defaults stay. The
     * typed array is recycled once both colors are read.
     */
    private fun parseAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.FLProgressBar, 0, 0)

            completeColor = typedArray.getColor(R.styleable.FLProgressBar_completeColor, completeColor)
            incompleteColor = typedArray.getColor(R.styleable.FLProgressBar_incompleteColor, incompleteColor)

            typedArray.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val clampedProgress = clamp(progress, 0f, 100f)
        // Split point in pixels. For example, width 200 and progress 25 give 50. Progress 150
        // clamps to 100, giving 200 and an empty incomplete rect.
        val boundX = getWidth() * clampedProgress / 100f

        paint.color = completeColor
        canvas.drawRect(0f, 0f, boundX, height, paint)
        paint.color = incompleteColor
        canvas.drawRect(boundX, 0f, width, height, paint)
    }
}
