package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.LengthenURLResponse

/**
 * Opens what a lengthened flip.it short link points to.
 */
object ShortUrlUtil {

    @JvmStatic
    fun isValidResponse(response: LengthenURLResponse?): Boolean {
        return response != null && response.success && !response.result?.url.isNullOrEmpty()
    }

    /**
     * Hands the full link to the app's own link handler (FlipboardUrlHandler), passing on where the user came from.
     */
    @JvmStatic
    fun openUrl(context: Context, result: LengthenURLResponse.Result, from: String, intent: Intent?) {
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(result.url)).setClass(context, flipboard.service.FlipboardUrlHandler::class.java)
        intent?.extras?.let { open.putExtras(it) }
        open.putExtra("flipboard_nav_from", from)
        if (context !is android.app.Activity) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(open)
    }
}
