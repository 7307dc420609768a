package flipboard.gui

import android.view.View

interface Floater<T : View> {

    fun getView(): View

    /**
     * Distance (in pixels) for the floater to move out of the way.
     */
    fun getCollapseDistance(): Int

    fun setOnFloaterDismissListener(dismissListener: IndexListener)

    fun setDragProgress(progress: Float)
}
