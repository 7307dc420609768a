package flipboard.util

import android.app.Activity
import com.helpshift.support.Support

/** Help for the user through Helpshift (here its stand-in in stubs/): the FAQs, and contacting support. */
object HelpshiftHelper {
    @JvmStatic
    fun showFaqs(activity: Activity) {
        Support.showFAQs(activity)
    }

    /** The FAQs of the section (or the FAQ) [faqPublishId]. */
    @JvmStatic
    fun showFaqSection(activity: Activity, faqPublishId: String) {
        Support.showFAQSection(activity, faqPublishId)
    }
}
