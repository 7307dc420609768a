package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A popover's arrow: a filled triangle [arrowBase] wide and [arrowHeight] high, pointing in [Direction], [arrowOffset] px off centre. */
class TriangleView(context: Context) : View(context) {
    enum class Direction { UP, DOWN, LEFT, RIGHT }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    private val path = Path()
    private var direction = Direction.UP
    private var arrowOffset = 0
    private var arrowBase = 0
    private var arrowHeight = 0

    fun setArrowOffset(offset: Int) {
        arrowOffset = offset
        invalidate()
    }

    fun setArrowSize(base: Int, height: Int) {
        arrowBase = base
        arrowHeight = height
        requestLayout()
    }

    fun setPointDirection(direction: Direction) {
        if (this.direction == direction) return
        this.direction = direction
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val vertical = direction == Direction.UP || direction == Direction.DOWN
        setMeasuredDimension(if (vertical) arrowBase else arrowHeight, if (vertical) arrowHeight else arrowBase)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        path.reset()
        when (direction) {
            Direction.UP -> { path.moveTo(0f, h); path.lineTo(w / 2 + arrowOffset, 0f); path.lineTo(w, h) }
            Direction.DOWN -> { path.moveTo(0f, 0f); path.lineTo(w / 2 + arrowOffset, h); path.lineTo(w, 0f) }
            Direction.LEFT -> { path.moveTo(w, 0f); path.lineTo(0f, h / 2 + arrowOffset); path.lineTo(w, h) }
            Direction.RIGHT -> { path.moveTo(0f, 0f); path.lineTo(w, h / 2 + arrowOffset); path.lineTo(0f, h) }
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
