package app.util

import android.util.DisplayMetrics
import flipboard.service.FlipboardManager

/** Screen size and density. */
object ScreenUtil {
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = FlipboardManager.instance.resources.displayMetrics

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels
}
