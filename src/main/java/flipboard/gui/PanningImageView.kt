package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import flipboard.model.Image
import flipboard.util.ImageLoader

/** A background image wider than the view that slowly pans from side to side while shown. */
class PanningImageView : ImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private var offset = 0f
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        ImageLoader.with(context).load(image).into(this).subscribe({ applyOffset() }, {})
    }

    fun startPanning() {
        if (animator != null) return
        val range = pannableWidth()
        if (range <= 0f) return
        animator = ValueAnimator.ofFloat(offset, range).apply {
            duration = (30000 * (1 - offset / range)).toLong().coerceAtLeast(1)
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                offset = it.animatedValue as Float
                applyOffset()
            }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Moves the image by [delta] pixels (as the pages are dragged). */
    fun panBy(delta: Int) {
        offset = (offset + delta).coerceIn(0f, pannableWidth().coerceAtLeast(0f))
        applyOffset()
    }

    private fun scale(): Float = drawable?.let { if (it.intrinsicHeight > 0) height.toFloat() / it.intrinsicHeight else 1f } ?: 1f

    private fun pannableWidth(): Float = drawable?.let { it.intrinsicWidth * scale() - width } ?: 0f

    private fun applyOffset() {
        val scale = scale()
        imageMatrix = android.graphics.Matrix().apply {
            setScale(scale, scale)
            postTranslate(-offset, 0f)
        }
    }

    override fun onDetachedFromWindow() {
        stopPanning()
        super.onDetachedFromWindow()
    }
}
