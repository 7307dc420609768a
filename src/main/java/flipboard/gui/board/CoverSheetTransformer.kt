package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/** Fades a full-screen cover sheet (the private magazine's invitation) in as it is pulled up to its peek. */
class CoverSheetTransformer : BaseViewTransformer() {
    override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
        view?.alpha = if (peekedTranslation > 0f) (translation / peekedTranslation).coerceIn(0f, 1f) else 1f
    }
}
