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

    /** Removes the shown image. */
    fun clear() {
        imageView?.setImageDrawable(null)
    }
}
