/*
 * Shows search in a dialog fragment whose window is a fixed width at full height. onCreateView
 * builds a SearchPresenter, onViewCreated restores its state, and onDismiss releases it, so both
 * depend on onCreateView having set the presenter.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.DimenRes
import app.util.ScreenUtil
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.FLDialogFragment
import flipboard.gui.search.SearchPresenter

/**
 * When the system recreates the fragment through its no-argument constructor, arguments is null.
 */
internal class SearchFragment(private val arguments: Bundle? = null) : FLDialogFragment() {


    lateinit var presenter: SearchPresenter

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        // The dialog is null when the fragment is not shown as a dialog, and then no sizing
        // happens.
        if (dialog != null) {
            dialog.window?.setLayout(resources.getDimensionPixelSize(DimenRes.content_drawer_right_row_width_tablet),
                    ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = ScreenUtil.getActivity(inflater.context) as FlipboardActivity
        presenter = SearchPresenter(activity, container, arguments)
        return presenter.view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        presenter.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.restoreState(null, null)
    }
}
