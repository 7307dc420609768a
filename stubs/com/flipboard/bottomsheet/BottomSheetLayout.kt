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

    private var peekSheetTranslation = 0f

    /** How far (px) the sheet is pulled up when it first shows. */
    fun setPeekSheetTranslation(translation: Float) {
        peekSheetTranslation = translation
    }

    /** Shows [view] as the sheet; [transformer] places the sheet's own views for the sheet's translation. */
    fun showWithSheetView(view: View, transformer: ViewTransformer?) {
        showWithSheetView(view)
        view.post {
            val translation = if (peekSheetTranslation > 0f) minOf(peekSheetTranslation, view.height.toFloat()) else view.height.toFloat()
            transformer?.transformView(translation, view.height.toFloat(), peekSheetTranslation, this, view)
        }
    }

    fun dismissSheet() {
        sheetView?.let { removeView(it) }
        if (sheetView != null) dismissedListeners.toList().forEach { it.onDismissed(this) }
        sheetView = null
    }

    private val dismissedListeners = mutableListOf<OnSheetDismissedListener>()

    fun addOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners.add(listener)
    }

    fun removeOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners.remove(listener)
    }

    /** Pulls the sheet up to the full height of the layout. */
    fun expandSheet() {
        sheetView?.let { it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM) }
    }
}
