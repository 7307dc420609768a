package flipboard.app.flipping

import android.graphics.Canvas

/** A page of a flip view: told when it is shown, drawn into the flip, and possibly made of several pages of its own. */
interface FlipPage {
    /** The page became the one shown ([visible]) or stopped being it; returns [visible]. */
    fun setUserVisible(visible: Boolean): Boolean

    fun drawForFlip(canvas: Canvas, flipPosition: Int)

    /** How many pages of its own it has (0: just itself), which of them is shown, and which comes next. */
    val pageCount: Int
    val currentPage: Int
    fun setCurrentPage(position: Int)
    fun setNextViewIndex(nextViewIndex: Int)
}
