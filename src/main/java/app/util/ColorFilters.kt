package app.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorRes

/** Colour filters that paint a drawable in one colour. */
object ColorFilters {

    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    @JvmStatic
    fun createColorFilter(context: Context, @ColorRes colorRes: Int): ColorFilter =
        createColorFilter(AppUtils.getColor(context, colorRes))

    /** A mutated copy of [drawable] painted in [color]. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable = drawable.mutate().also { it.colorFilter = createColorFilter(color) }

    /** Wraps backgrounds in a ripple of the touch feedback colour. */
    @JvmField
    val touchFeedback = TouchFeedback()

    class TouchFeedback {
        fun wrap(drawable: Drawable, color: Int): Drawable = RippleDrawable(ColorStateList.valueOf(color), drawable, null)
    }
}
