package flipboard.jira

import flipboard.jira.model.User

/** The report screen's reporter and views, for the listeners beside it. */
internal fun setReporter(activity: ReportIssueActivity, user: User?) {
    activity.user = user
}

internal fun reporterChipGroupOf(activity: ReportIssueActivity) = activity.reporterChipGroup

internal fun reporterInputOf(activity: ReportIssueActivity) = activity.reporterInput
