package flipboard.gui.section

import android.content.DialogInterface
import app.usage.FeedItemUsageLogger
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** The user cancelled a report: logged as a report that didn't happen, with its [reason]. */
internal class SectionUnreportClickListener(
    private val item: FeedItem,
    private val section: Section,
    private val reason: String,
    private val navFrom: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
            .set(UsageEvent.CommonEventData.success, 0)
            .set(UsageEvent.CommonEventData.target_id, reason)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
