package flipboard.service

import android.content.Intent
import app.util.isAppInstalled
import flipboard.model.FeedItem

/** Shares items through Facebook Messenger when that app is installed. */
object FacebookMessengerProxy {
    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    val isAvailable: Boolean
        get() = isAppInstalled(FlipboardManager.instance.appContext.packageManager, MESSENGER_PACKAGE)

    /** Sends [item]'s link to Messenger. */
    fun share(section: Section, item: FeedItem) {
        val intent = Intent(Intent.ACTION_SEND).setPackage(MESSENGER_PACKAGE).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, item.sourceURL).putExtra("extra_origin_section_id", section.remoteId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        FlipboardManager.instance.appContext.startActivity(intent)
    }
}
