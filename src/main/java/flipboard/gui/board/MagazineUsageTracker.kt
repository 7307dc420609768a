/*
 * Submits a magazine tap_create usage event carrying the section, target and navigation source,
 * plus the user's magazine count read at the moment of the call.
 */
package flipboard.gui.board

import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

object MagazineUsageTracker {
    fun trackMagazineCreated(sectionId: String?, targetId: String?, navFrom: String?) {
        UsageEvent.create(
            UsageEvent.EventAction.tap_create,
            UsageEvent.EventCategory.magazine
        ).apply {
            set(UsageEvent.CommonEventData.section_id, sectionId)
            set(UsageEvent.CommonEventData.target_id, targetId)
            set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }
}
