// Stand-in for com.flipboard.bottomsheet.OnSheetDismissedListener (Flipboard's own bottomsheet library, not served):
// told when the sheet of a BottomSheetLayout goes away.
package com.flipboard.bottomsheet

interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}
