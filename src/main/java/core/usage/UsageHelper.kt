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

    /** Logs where an ad was shown: its page, its place among the section's ads and how far it drifted from its planned page. */
    @JvmStatic
    fun trackAdPlacement(section: Section, pageIndex: Int, adIndex: Int, drift: Int, ad: flipboard.model.Ad) {
        create(UsageEvent.EventCategory.section, UsageEvent.EventAction.ad_placement, section)
            .set(UsageEvent.CommonEventData.page_num, pageIndex)
            .set(UsageEvent.CommonEventData.number_items, adIndex)
            .set(UsageEvent.CommonEventData.method, drift)
            .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            .set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
            .submit()
    }
}
