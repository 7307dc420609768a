package app.util

import android.content.Context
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
}
