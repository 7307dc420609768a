package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import flipboard.activities.BaseActivity

/** Opens pages in a Custom Tab of the user's browser. */
object CustomTabsOpener {

    /** What to do with a page when no browser offers Custom Tabs. */
    interface UriCallback {
        fun onAmpLink(context: Context, uri: Uri)
    }

    /** Opens [uri] (titled [linkText]) with [intent] in a Custom Tab; without a Custom Tabs browser, [fallback] opens it. */
    fun openAmpLink(activity: BaseActivity, intent: CustomTabsIntent, uri: Uri, linkText: String, fallback: UriCallback) {
        if (CustomTabsClient.getPackageName(activity, null) == null) {
            fallback.onAmpLink(activity, uri)
            return
        }
        intent.intent.putExtra(Intent.EXTRA_TITLE, linkText)
        intent.launchUrl(activity, uri)
    }
}
