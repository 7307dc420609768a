/*
 * Returns the toolbar busy-view size in pixels, read from resources on each call.
 */
package flipboard.gui.actionbar

import app.resources.DimenRes

internal class BusyViewSizeProvider(private val toolbar: FLToolbar) : () -> Int {

    override fun invoke() = toolbar.resources.getDimensionPixelSize(DimenRes.fltoolbar_busyview_size)
}
