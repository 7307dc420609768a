// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout (Flipboard's own bottomsheet library, not served):
// a frame that holds the activity content and can show one sheet view over it, anchored to the bottom.
package com.flipboard.bottomsheet

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

open class BottomSheetLayout(context: Context) : FrameLayout(context) {

    var sheetView: View? = null
        private set

    val isSheetShowing: Boolean
        get() = sheetView != null

    fun showWithSheetView(view: View) {
        dismissSheet()
        sheetView = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun dismissSheet() {
        sheetView?.let { removeView(it) }
        sheetView = null
    }
}
