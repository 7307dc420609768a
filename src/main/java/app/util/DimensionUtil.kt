package app.util

import android.content.Context

/** Pixel sizes of the screen and dp conversion (the same numbers as [ScreenUtil]). */
object DimensionUtil {

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = ScreenUtil.dpToPx(dp, context)

    @JvmStatic
    fun getScreenWidth(): Int = ScreenUtil.getScreenWidth()

    @JvmStatic
    fun getScreenHeight(): Int = ScreenUtil.getScreenHeight()
}
