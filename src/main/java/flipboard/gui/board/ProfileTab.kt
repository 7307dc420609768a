package flipboard.gui.board

import android.os.Bundle
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.Restorable

/** The Profile tab of the phone home: the user's [ProfileView]; its close button goes back (to the Home tab). */
class ProfileTab(activity: FlipboardActivity) : Restorable {
    private val profileView = ProfileView(activity) { activity.onBackPressed() }
    private var navFrom: String? = null

    override fun getView(): View = profileView

    override fun restoreState(savedState: Bundle?, key: String?) {
        navFrom = key
        profileView.restoreState(savedState, key)
    }

    /** The tab is left: nothing to keep, the profile is shown anew when the tab is selected again. */
    override fun refresh() = Unit

    /** The tab is tapped again: brings the profile back to its start and shows the current user again. */
    fun handleBack() {
        profileView.restoreState(null, navFrom)
    }
}
