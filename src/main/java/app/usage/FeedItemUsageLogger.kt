package app.usage

import android.content.Intent
import flipboard.activities.BaseActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData

/**
 * Usage events about opening and reading items.
 */
object FeedItemUsageLogger {

    /** The app was opened from a home-screen widget: which widget size, and which part of it was tapped. */
    @JvmStatic
    fun logWidgetLaunch(intent: Intent, sectionId: String?, itemId: String?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.open_flipboard, UsageEvent.EventCategory.widget)
            .set(CommonEventData.type, intent.getStringExtra(BaseActivity.extraWidgetType))
            .set(CommonEventData.target_id, intent.getStringExtra(BaseActivity.extraWidgetTapType))
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, itemId)
            .set(CommonEventData.nav_from, navFrom ?: UsageEvent.NAV_FROM_WIDGET)
            .submit()
    }
}
