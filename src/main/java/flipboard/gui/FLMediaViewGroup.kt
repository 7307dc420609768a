package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import flipboard.model.Image
import flipboard.util.ImageLoader

/** An item's images as one block: one image, or up to four side by side and stacked; taps go to the given listeners. */
class FLMediaViewGroup : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var aspectRatio = 16f / 9

    fun setImages(images: List<Image>, clickListener: OnClickListener?, longClickListener: OnLongClickListener?) {
        removeAllViews()
        val shown = images.take(4)
        aspectRatio = shown.firstOrNull()?.aspectRatio()?.takeIf { it > 0 } ?: 16f / 9
        for (image in shown) {
            val mediaView = FLMediaView(context)
            mediaView.setOnClickListener(clickListener)
            mediaView.setOnLongClickListener(longClickListener)
            addView(mediaView)
            ImageLoader.with(context).load(image).into(mediaView)
        }
    }

    fun setMediaViewGroupForeground(drawable: Drawable?) {
        foreground = drawable
    }

    /** Runs animated images while the page is shown, and stops them when it isn't. */
    fun setActive(active: Boolean) {
        for (i in 0 until childCount) (getChildAt(i) as FLMediaView).setActive(active)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val wanted = (width / aspectRatio).toInt()
        val height = when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(heightMeasureSpec)
            MeasureSpec.AT_MOST -> minOf(wanted, MeasureSpec.getSize(heightMeasureSpec))
            else -> wanted
        }
        setMeasuredDimension(width, height)
        for (i in 0 until childCount) {
            val (l, t, r, b) = cell(i, width, height)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val (left, top, right, bottom) = cell(i, r - l, b - t)
            getChildAt(i).layout(left, top, right, bottom)
        }
    }

    /** The bounds of image [i]: the first one on the left, the others stacked on the right. */
    private fun cell(i: Int, width: Int, height: Int): List<Int> {
        if (childCount == 1) return listOf(0, 0, width, height)
        val half = width / 2
        if (i == 0) return listOf(0, 0, half, height)
        val rows = childCount - 1
        return listOf(half, height * (i - 1) / rows, width, height * i / rows)
    }
}
