package core.usage

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events about a section: the event with the section's id and partner already set. */
object UsageHelper {
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.partner_id, section.partnerId2)
}
