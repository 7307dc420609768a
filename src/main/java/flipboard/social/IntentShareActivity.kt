package flipboard.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions

/** Shares a story with another app (the Custom Tab's share button): the system's share sheet, then it closes. */
class IntentShareActivity : FlipboardActivity() {

    override fun getScreenName(): String = "intent_share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = FlipboardManager.instance.user.getSection(intent.getStringExtra("sid"))
        val item = section?.findItem(intent.getStringExtra(EXTRA_ITEM_ID))
            ?: FeedItem("post").also { it.sourceURL = intent.getStringExtra(Intent.EXTRA_TEXT) }
        SocialActions.shareItem(this, item, section, intent.getStringExtra("flipboard_nav_from") ?: "detail")
        finish()
    }

    companion object {
        private const val EXTRA_ITEM_ID = "extra_item_id"

        fun createIntent(context: Context, section: Section, item: PostItem<FeedItem>, navFrom: String): Intent =
            Intent(context, IntentShareActivity::class.java)
                .putExtra(EXTRA_ITEM_ID, item.id)
                .putExtra(Intent.EXTRA_TEXT, item.sourceUrl)
                .putExtra("sid", section.remoteId)
                .putExtra("flipboard_nav_from", navFrom)
    }
}
