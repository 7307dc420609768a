package flipboard.util

import android.app.Activity
import flipboard.service.ConfigSettings

/** Help for the user. The Helpshift SDK can't be had: its FAQ screen is the help page of the config, opened as a link. */
object HelpshiftHelper {
    @JvmStatic
    fun showFaqs(activity: Activity) {
        NavigationHelper.openUrl(activity, ConfigSettings.instance.AccountHelpURLString, null, null)
    }

    /** The FAQ [faqPublishId] of the help pages. */
    @JvmStatic
    fun showFaqSection(activity: Activity, faqPublishId: String) {
        NavigationHelper.openUrl(activity, ConfigSettings.instance.AccountHelpURLString + "/" + faqPublishId, null, null)
    }
}
