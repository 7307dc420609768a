package flipboard.jira

import android.view.View
import com.google.android.material.chip.Chip
import flipboard.jira.model.User
import flipboard.service.AppPrefs

internal class ClearReporterClickListener(private val chip: Chip, private val activity: ReportIssueActivity, user: User) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // Clicking the reporter chip clears the selected reporter and lets the user type again
        setReporter(activity, null)
        AppPrefs.prefs.edit().remove("pref_key_previous_selected_reporter").apply()
        reporterChipGroupOf(activity).removeView(chip)
        reporterInputOf(activity).isFocusableInTouchMode = true
        reporterInputOf(activity).setText(null)
    }
}
