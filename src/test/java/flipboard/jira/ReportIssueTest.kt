package flipboard.jira

import android.app.Dialog
import android.preference.Preference
import android.widget.AutoCompleteTextView
import android.widget.ListView
import android.widget.TextView
import app.resources.ResourceIds
import com.google.android.material.textfield.TextInputLayout
import flipboard.activities.SettingsActivity
import flipboard.service.FlipboardManager
import flipboard.testing.StandIn
import flipboard.util.NavigationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The bug report (I3): from the settings' debug row to an issue with its attachments on the Jira stand-in. */
@Suppress("DEPRECATION")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ReportIssueTest {

    private fun openReport(): ReportIssueActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            NavigationHelper.createSettingsIntent(RuntimeEnvironment.getApplication(), 0, null)).setup().get()
        val list = settings.findViewById<ListView>(android.R.id.list)
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == "pref_key_report_bug" }, 0)
        return Robolectric.buildActivity(ReportIssueActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun ReportIssueActivity.fill(summary: String) {
        val area = findViewById<AutoCompleteTextView>(ResourceIds.report_issue_area_input)
        area.onItemClickListener.onItemClick(null, null, 0, 0)
        findViewById<TextView>(ResourceIds.report_issue_summary_input).text = summary
        findViewById<TextView>(ResourceIds.report_issue_description_input).text = "The feed stops after one page."
        findViewById<android.view.View>(ResourceIds.report_issue_send_button).performClick()
    }

    private fun dialogText(): List<String> = StandIn.waitFor { (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.let { StandIn.texts(it.window!!.decorView) } }

    @Test
    fun reportCreatesTheIssueWithItsAttachments() {
        StandIn.app()
        assertEquals(null, StandIn.signIn("chen"))
        val report = openReport()
        val reporter = report.findViewById<AutoCompleteTextView>(ResourceIds.report_issue_reporter_input)
        reporter.setText("lindq")
        StandIn.waitUntil { reporter.adapter?.count == 1 }
        reporter.onItemClickListener.onItemClick(null, null, 0, 0)

        report.fill("")
        assertEquals("Required", report.findViewById<TextInputLayout>(ResourceIds.report_issue_summary_input_layout).error)
        assertEquals(null, StandIn.jira.getIssue("AND-1"))

        report.fill("Feed stops")
        assertTrue(dialogText().contains("Success! Issue filed as AND-1"))
        val issue = StandIn.jira.getIssue("AND-1")
        assertEquals("Feed stops", issue.get("summary").asString)
        val attachments = issue.getAsJsonObject("attachments").keySet()
        assertTrue(attachments.toString(), attachments.containsAll(listOf("history.json", "apiRequests.json", "screenshot.jpg", "config.json")))
    }

    @Test
    fun jiraRefusingTheReporterShowsTheFailure() {
        StandIn.app()
        FlipboardManager.instance.sharedPreferences.edit()
            .putString("pref_key_previous_selected_reporter", """{"accountId":"left-the-team","displayName":"Former Colleague","avatarUrls":{}}""").commit()
        val report = openReport()
        report.fill("Crash on start")
        assertTrue(dialogText().contains("The report could not be sent"))
    }
}
