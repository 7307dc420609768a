package app.vast

import android.content.Context

object VastUtils {
    /** The screen density (pixels per dp) that a VAST player's size is reported in. */
    @JvmStatic
    fun getDensity(context: Context): Float = context.resources.displayMetrics.density
}
