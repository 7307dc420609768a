package app.usage

import android.content.Intent
import flipboard.activities.BaseActivity
import flipboard.model.FeedItem
import flipboard.service.Section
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

    /** A tap on the section action [method] ("flip_compose" …) of a feed of [feedType], to submit. */
    @JvmStatic
    fun createTracker(feedType: String?, method: String): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section)
            .set(CommonEventData.type, feedType)
            .set(CommonEventData.method, method)

    /** An event about [item] (seen in [section], from [service]), for the caller to add to and submit. */
    @JvmStatic
    fun createUsageEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem,
                         service: String?): UsageEvent =
        UsageEvent.create(action, category)
            .set(CommonEventData.section_id, section?.remoteId)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.item_type, item.type)
            .set(CommonEventData.item_partner_id, item.partnerID)
            .set("service", service ?: item.service)

    /** The user opened [item] (by [method], e.g. "button"). */
    @JvmStatic
    fun logUsage(item: FeedItem, section: Section?, navFrom: String?, method: String?, type: String?) {
        createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, null)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method)
            .set(CommonEventData.type, type)
            .submit()
    }

    /** The user viewed [item] [viewCount] times over [flipCount] flips for [timeSpent] ms (as a preview when [isPreview]). */
    @JvmStatic
    fun logUsage(item: FeedItem, section: Section?, isPreview: Boolean, viewCount: Int, flipCount: Int, timeSpent: Long,
                 navFrom: String?, method: String?) {
        createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, null)
            .set(CommonEventData.view_count, viewCount)
            .set(CommonEventData.flip_count, flipCount)
            .set(CommonEventData.time_spent, timeSpent)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method)
            .set(CommonEventData.type, if (isPreview) "preview" else null)
            .submit()
    }

    /** The user left [item] after [flipCount] flips and [viewCount] views in [timeSpent] ms; [success]: read to the end. */
    @JvmStatic
    fun logItemExit(item: FeedItem, section: Section?, success: Boolean, flipCount: Int, viewCount: Int, timeSpent: Long,
                    navFrom: String?, method: String?) {
        createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.exit, section, item, null)
            .set(CommonEventData.success, if (success) 1 else 0)
            .set(CommonEventData.flip_count, flipCount)
            .set(CommonEventData.view_count, viewCount)
            .set(CommonEventData.time_spent, timeSpent)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.method, method)
            .submit()
    }

    /** The user tapped [target] on the screen of a section of [type]; the caller adds to the event and submits it. */
    @JvmStatic
    fun log(type: String, target: String): UsageEvent =
        UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section)
            .set(CommonEventData.type, type)
            .set(CommonEventData.target_id, target)

    /** [ad] came into view in [section]'s feed as its [index]th ad, asked for at the [intendedIndex]th place, [drift] items later. */
    @JvmStatic
    fun logAdPlacement(section: Section, index: Int, intendedIndex: Int, drift: Int, ad: flipboard.model.Ad) {
        UsageEvent.create(UsageEvent.EventAction.ad_placement, UsageEvent.EventCategory.section)
            .set(CommonEventData.section_id, section.remoteId)
            .set(CommonEventData.ad_type, ad.ad_type)
            .set(CommonEventData.page_num, index)
            .set(CommonEventData.num_items, intendedIndex)
            .set(CommonEventData.number_items, drift)
            .submit()
    }
}
