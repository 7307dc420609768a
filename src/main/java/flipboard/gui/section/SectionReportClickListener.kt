package flipboard.gui.section

import android.content.DialogInterface
import app.usage.FeedItemUsageLogger
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The report was sent: the item leaves the feed, and the report is logged with its [reason]. */
internal class SectionReportClickListener(
    private val item: FeedItem,
    private val section: Section,
    private val reason: String,
    private val navFrom: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        FlipboardManager.instance.user.hideItem(item)
        FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
            .set(UsageEvent.CommonEventData.success, 1)
            .set(UsageEvent.CommonEventData.target_id, reason)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
