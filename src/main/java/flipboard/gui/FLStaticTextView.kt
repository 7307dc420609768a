package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import android.util.TypedValue
import java.util.Locale
import kotlin.math.ceil

/** Text view for text that is laid out once per bind (titles and excerpts of items). */
open class FLStaticTextView : FLTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Where a block beside the text (an image) sits: the lines next to it are kept to the rest of the width. */
    enum class Alignment { TOP_LEFT, TOP_RIGHT }

    private var blockAlignment: Alignment? = null
    private var besideWidth = 0
    private var besideHeight = 0
    private var wrappedLayout: Layout? = null

    /** Extra space between lines, in pixels. */
    val lineSpacing: Float
        get() = lineSpacingExtra

    /** Shows [text] in the [language] (an ISO code) it is written in. */
    fun setText(text: CharSequence?, language: String?) {
        if (!language.isNullOrEmpty()) textLocale = Locale(language)
        setText(text)
    }

    fun setTextSizeInPx(unit: Int, size: Int) = setTextSize(if (unit == 0) TypedValue.COMPLEX_UNIT_PX else unit, size.toFloat())

    /**
     * Keeps the lines within the top [height] pixels to [width] pixels, leaving the rest of each line free for a block
     * at [alignment]; null lays the text out over the whole width.
     */
    fun setTextLayout(alignment: Alignment?, width: Int, height: Int) {
        blockAlignment = alignment
        besideWidth = width
        besideHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val alignment = blockAlignment
        val fullWidth = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        if (alignment == null || fullWidth <= 0 || besideWidth >= fullWidth) {
            wrappedLayout = null
            return
        }
        val lines = ceil(besideHeight / lineHeight.toFloat()).toInt().coerceAtLeast(0)
        val indent = IntArray(lines) { fullWidth - besideWidth.coerceAtLeast(0) }
        val none = IntArray(lines)
        val wrapped = StaticLayout.Builder.obtain(text, 0, text.length, paint, fullWidth)
            .setIndents(if (alignment == Alignment.TOP_LEFT) indent else none, if (alignment == Alignment.TOP_RIGHT) indent else none)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setMaxLines(maxLines)
            .setEllipsize(ellipsize)
            .build()
        wrappedLayout = wrapped
        var height = wrapped.height + compoundPaddingTop + compoundPaddingBottom
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(measuredWidth, if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) MeasureSpec.getSize(heightMeasureSpec) else height)
    }

    override fun onDraw(canvas: Canvas) {
        val wrapped = wrappedLayout ?: return super.onDraw(canvas)
        paint.color = currentTextColor
        paint.drawableState = drawableState
        canvas.save()
        canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat())
        canvas.clipRect(0, 0, width - compoundPaddingLeft - compoundPaddingRight, height - compoundPaddingTop - compoundPaddingBottom)
        wrapped.draw(canvas)
        canvas.restore()
    }
}
