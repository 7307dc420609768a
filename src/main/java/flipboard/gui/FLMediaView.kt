package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes

/** A frame that shows one image (see [flipboard.util.ImageLoader]); its image view is made on first use. */
open class FLMediaView : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var imageView: ImageView? = null
    private var scaleType = ImageView.ScaleType.CENTER_CROP

    fun getOrCreateImageView(): ImageView = imageView ?: ImageView(context).also {
        it.scaleType = scaleType
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageView = it
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        this.scaleType = scaleType
        imageView?.scaleType = scaleType
    }

    val drawable: Drawable?
        get() = imageView?.drawable

    fun setDrawable(drawable: Drawable?) = getOrCreateImageView().setImageDrawable(drawable)

    fun setBitmap(bitmap: Bitmap?) = getOrCreateImageView().setImageBitmap(bitmap)

    fun setImageResource(@DrawableRes resId: Int) = getOrCreateImageView().setImageResource(resId)

    private var imageWidth = 0
    private var imageHeight = 0

    /** The size of the image to show, which sets the view's height for its width until the image is there. */
    fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (imageWidth <= 0 || imageHeight <= 0 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
        var height = MeasureSpec.getSize(widthMeasureSpec) * imageHeight / imageWidth
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    /** Runs an animated image while its page is shown, and stops it when it isn't. */
    fun setActive(active: Boolean) {
        val animatable = drawable as? android.graphics.drawable.Animatable ?: return
        if (active) animatable.start() else animatable.stop()
    }

    /** Removes the shown image. */
    fun clear() {
        imageView?.setImageDrawable(null)
    }
}
