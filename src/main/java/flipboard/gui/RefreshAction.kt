/*
 * Dismisses the given progress dialog when the stream it is attached to completes.
 */
package flipboard.gui

import flipboard.gui.dialog.FLProgressDialogFragment
import io.reactivex.functions.Action

class RefreshAction(private val progressDialog: FLProgressDialogFragment) : Action {
    override fun run() {
        progressDialog.dismiss()
    }
}
