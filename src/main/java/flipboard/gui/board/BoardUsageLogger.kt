package flipboard.gui.board

import flipboard.model.TopicInfo
import flipboard.toolbox.usage.UsageEvent

/** Usage events of a board's menus and sheets. */
object BoardUsageLogger {
    /** The user opened a board's topic settings (its subsections), from [navFrom] by [navMethod]. */
    fun logSubsectionsNavigation(navMethod: UsageEvent.MethodEventData, navFrom: String, subsections: List<TopicInfo>?) {
        UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.number_items, subsections?.size ?: 0)
            .submit()
    }
}
