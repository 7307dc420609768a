/*
 * Shows a ProfileView in a dialog fragment sized to the profile width and full height, and
 * releases that view when the fragment's view is destroyed.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.DimenRes
import app.util.ScreenUtil
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfileView
import flipboard.gui.dialog.FLDialogFragment

internal class ProfileFragment : FLDialogFragment() {

    private var profileView: ProfileView? = null

    override fun onDestroyView() {
        if (profileView != null) {
            // The view is released before its reference is dropped, so a later destroy with no new
            // view does nothing.
            profileView!!.release()
            profileView = null
        }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // Width comes from the profile_width dimension and height fills the parent; if window
            // is null, nothing is sized.
            dialog.window?.setLayout(resources.getDimensionPixelSize(DimenRes.profile_width), ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = ScreenUtil.getActivity(inflater.context) as FlipboardActivity
        // The lambda given to ProfileView dismisses this dialog when invoked.
        profileView = ProfileView(activity) { dismiss() }
        profileView!!.restoreState(null, "toc")
        return profileView
    }
}
