/*
 * Bottom sheet dialog that keeps its own hideable flag and reapplies it to the sheet behavior
 * whenever cancelability changes.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.resources.R

class HideableBottomSheetDialog(context: Context, theme: Int = R.style.BottomSheetTheme) : BottomSheetDialog(context, theme) {

    private var hideable = true

    fun setHideable(hideable: Boolean) {
        this.hideable = hideable
        behavior.isHideable = hideable
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        // The superclass call may overwrite behavior.isHideable, so the flag last passed to
        // setHideable is restored afterwards.
        behavior.isHideable = hideable
    }
}
