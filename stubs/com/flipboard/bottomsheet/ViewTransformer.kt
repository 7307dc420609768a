// Stand-in for com.flipboard.bottomsheet.ViewTransformer and BaseViewTransformer (Flipboard's own bottomsheet
// library, not served): told where the sheet is, so the sheet's content can place its own views.
package com.flipboard.bottomsheet

import android.view.View

interface ViewTransformer {
    fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?)
}

abstract class BaseViewTransformer : ViewTransformer
