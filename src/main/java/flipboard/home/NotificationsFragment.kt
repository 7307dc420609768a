/*
 * Shows a notifications tab in a dialog fragment. onCreateView builds a NotificationsTab presenter
 * from a view model and returns its view. A model passed to setListener before onCreateView is
 * used; otherwise the hosting activity creates one.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.util.ScreenUtil
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.FLDialogFragment
import flipboard.gui.notifications.NotificationsTab

internal class NotificationsFragment : FLDialogFragment() {

    lateinit var presenter: NotificationsTab

    private lateinit var model:NotificationsTab.SubTabModel

    public fun setListener(viewModel: NotificationsTab.SubTabModel) {
        this.model = viewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = ScreenUtil.getActivity(inflater.context) as FlipboardActivity
        // recreated by the system without setListener: the model is the activity's own
        if (!this::model.isInitialized) model = activity.createViewModel() as NotificationsTab.SubTabModel
        presenter = NotificationsTab(activity, this.model, true)
        // No saved state is passed, even when savedInstanceState is non-null.
        presenter.restoreState(null, null)
        return presenter.getView()
    }

}
