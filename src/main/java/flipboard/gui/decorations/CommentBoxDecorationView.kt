/*
 * Draws a comment-box border: a thick top line broken by a gap, and a thin notch below the gap
 * made of a vertical stroke and a diagonal back up to the top line. Setting inverted switches the
 * stroke colour between white and black text and redraws the view.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import app.R
import app.util.AppUtils

class CommentBoxDecorationView : View {
    private val lineWidth =  5.0f
    private val pathWidth =  2.0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AppUtils.getColor(context,R.color.text_black)
        strokeJoin = Paint.Join.MITER
        style = Paint.Style.STROKE
    }
    private val path = Path()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )


    var inverted: Boolean = false
        set(inverted) {
            field = inverted
            paint.color = AppUtils.getColor(context,if(inverted) R.color.white else R.color.text_black)
            invalidate()
        }


    override fun onDraw(canvas: Canvas) {
        var x1 = 0f
        var x2 = 0f
        val y1 = paddingTop.toFloat()
        val y2 = (height - paddingBottom).toFloat()
        val startX = paddingLeft.toFloat()
        val endX = (width - paddingRight).toFloat()
        // With width 400 and height 40, xOffset is 50, so the top line runs from paddingLeft to 50
        // and resumes at 90. Padding is not subtracted here.
        val xOffset = 0.125f*width.toFloat()
        paint.strokeWidth = lineWidth
        x1 = startX
        x2 = xOffset
        canvas.drawLine(x1, y1, x2, y1, paint)
        x1 = xOffset + height
        x2 = endX
        canvas.drawLine(x1, y1, x2, y1, paint)
        paint.strokeWidth = pathWidth
        // The path is reused, so it is reset on each draw to keep segments from earlier frames
        // from piling up.
        path.reset()
        path.moveTo(xOffset, y1)
        path.lineTo(xOffset, y2)
        path.moveTo(xOffset, y2)
        path.lineTo(xOffset + height, y1)
        canvas.drawPath(path, paint)
    }


}
