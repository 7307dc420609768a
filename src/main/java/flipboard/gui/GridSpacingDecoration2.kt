/*
 * Adds even gutters between RecyclerView grid cells, splitting each horizontal gap across
 * neighbouring cells by span position and mirroring the split for right-to-left layouts.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ScreenUtil

class GridSpacingDecoration2(
    context: Context,
    private val spanCount: Int,
    private val horizontalSpacing: Int = ScreenUtil.dpToPx(2f, context),
    private val verticalSpacing: Int = ScreenUtil.dpToPx(2f, context)
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Layout managers other than GridLayoutManager fall through with no offsets set.
        when (val layoutManager = parent.layoutManager) {
            is GridLayoutManager -> {
                val spanLookup = layoutManager.spanSizeLookup
                val startColumn = spanLookup.getSpanIndex(position, spanCount)
                val span = spanLookup.getSpanSize(position)
                val startDivision = startColumn % spanCount
                // Last column the item covers; for example, startColumn 1 with span 2 in 3 columns
                // gives 2.
                val endDivision = (startColumn + span - 1) % spanCount
                // Each column takes its share of the horizontal spacing on its left and right side
                val left = startDivision * horizontalSpacing / spanCount
                // With spanCount 3 and spacing 6, columns get left/right 0/4, 2/2 and 4/0, so each
                // gap between neighbours sums to 6.
                val right = horizontalSpacing - (endDivision + 1) * horizontalSpacing / spanCount
                if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    outRect.left = right
                    outRect.right = left
                } else {
                    outRect.left = left
                    outRect.right = right
                }
                // With single-span items the position equals the span index only in the first row,
                // so every later row gets top spacing.
                if (position > startColumn) {
                    outRect.top = verticalSpacing
                }
            }
        }
    }

}
