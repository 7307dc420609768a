/*
 * Wraps one busy spinner in a FrameLayout, centering it as a square sized from the toolbar
 * busy-view dimension and tinting its indeterminate drawable brand red.
 */
package flipboard.util

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import app.resources.ColorRes
import app.resources.DimenRes
import app.util.ColorFilters
import flipboard.gui.FLBusyView

class BusyIndicatorLayout(context: Context) : FrameLayout(context) {
    init {
        val busyView = FLBusyView(context)
        val size = busyView.resources.getDimensionPixelSize(DimenRes.fltoolbar_busyview_size)
        busyView.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        busyView.indeterminateDrawable.colorFilter = ColorFilters.createColorFilter(busyView.context, ColorRes.brand_red)
        addView(busyView)
    }
}
