package app.usage

import android.os.SystemClock
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

/**
 * Usage events for prompts and flows: [start] when one is shown, [stop] when the user goes ahead with it
 * (with the time it took), [logEvent] for a single step.
 */
object UsageTracker {
    private val startTimes = HashMap<EventDataType, Long>()

    @JvmStatic
    fun start(type: EventDataType, method: MethodEventData) {
        synchronized(startTimes) { startTimes[type] = SystemClock.elapsedRealtime() }
        create(UsageEvent.EventAction.display, type, method).submit()
    }

    @JvmStatic
    fun stop(type: EventDataType, method: MethodEventData) {
        val started = synchronized(startTimes) { startTimes.remove(type) }
        create(UsageEvent.EventAction.tap, type, method)
            .set(CommonEventData.time_spent, started?.let { SystemClock.elapsedRealtime() - it })
            .submit()
    }

    @JvmStatic
    fun logEvent(type: EventDataType, method: MethodEventData) {
        create(UsageEvent.EventAction.tap, type, method).submit()
    }

    /** A section opened from an ad is kept out of the user's saved sections. */
    @JvmStatic
    fun getAdIgnoreFlag(ad: flipboard.model.Ad): Boolean = ad.ad_id != null

    /** An event about [section], for the caller to add to and submit. */
    @JvmStatic
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: flipboard.service.Section?): UsageEvent =
        UsageEvent.create(action, category)
            .set(CommonEventData.section_id, section?.remoteId)
            .set(CommonEventData.partner_id, section?.partnerId2)
            .set(CommonEventData.type, section?.feedType)

    /** [item] was shown at [pos] of the feed of [sectionId], laid out as [displayStyle]. */
    @JvmStatic
    fun logItemShown(sectionId: String?, displayStyle: String, type: String, item: flipboard.model.FeedItem, pos: Int) {
        UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.item)
            .set(CommonEventData.section_id, sectionId)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.display_style, displayStyle)
            .set(CommonEventData.type, type)
            .set("position", pos)
            .submit()
    }

    /** [item] of [section] was viewed (its page or cell was on screen long enough). */
    @JvmStatic
    fun logFeedItemViewed(section: flipboard.service.Section, item: flipboard.model.FeedItem, navFrom: String) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.nav_from, navFrom)
            .submit()
    }

    /** A similar story shown after an item of [section] was tapped, at [pos] of the list. */
    @JvmStatic
    fun trackSimilarStoryTap(section: flipboard.service.Section, item: flipboard.model.FeedItem, pos: Int) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap, section)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.display_style, "similar_story")
            .set("position", pos)
            .submit()
    }

    private fun create(action: UsageEvent.EventAction, type: EventDataType, method: MethodEventData): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.general)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)

    /** The user opened the roundup [item] (a story with similar ones) of [section], at its [position]-th story. */
    @JvmStatic
    fun logRoundupView(section: flipboard.service.Section, item: flipboard.model.FeedItem, position: Int) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.type, "roundup")
            .set("position", position)
            .submit()
    }
    /** The video [item] played up to [percent]: each quarter reached ([milestones] 0, 25 … 100 %) is logged once. */
    @JvmStatic
    fun logProgress(item: flipboard.model.FeedItem, section: flipboard.service.Section?, percent: Int, milestones: BooleanArray, navFrom: String?) {
        for (i in 0..minOf(percent / 25, milestones.size - 1)) {
            if (milestones[i]) continue
            milestones[i] = true
            createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.quartile, section)
                .set(CommonEventData.item_id, item.id)
                .set(CommonEventData.type, UsageEvent.QuartileEventData.values()[i])
                .set(CommonEventData.nav_from, navFrom)
                .submit()
        }
    }

    /** The video [item] played for [playTime] ms, paused [interruptions] times; started by [startMethod], by the user if [userStarted]. */
    @JvmStatic
    fun logPlayTime(item: flipboard.model.FeedItem, section: flipboard.service.Section?, playTime: Long, reachedMilestone: Boolean,
                    interruptions: Int, startMethod: String?, userStarted: Boolean, navFrom: String?) {
        createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section)
            .set(CommonEventData.item_id, item.id)
            .set(CommonEventData.time_spent, playTime)
            .set(CommonEventData.success, if (reachedMilestone) 1 else 0)
            .set("interruptions", interruptions)
            .set(CommonEventData.method, startMethod)
            .set("user_started", userStarted)
            .set(CommonEventData.nav_from, navFrom)
            .submit()
    }
}
