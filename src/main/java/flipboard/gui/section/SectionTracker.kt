/*
 * Collects counters and timing for one visit to a section and reports them as usage events.
 * logSectionEnter starts the session clock and sends the enter events. pause and resume track time
 * spent away, and the add methods, logItemShown and logFeedItemViewed update the counts.
 * logSectionViewed then works out the time spent and the flip count, submits the viewed event and
 * resets all state. Call logSectionEnter before logSectionViewed, or the time is measured from a
 * start time of zero.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import app.experiments.core.startup.AppInitializer
import app.toolbox.events.EventBus
import app.usage.FeedItemUsageLogger
import app.usage.UsageTracker
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLogger

/**
 * Tracks usage events for a [Section].
 */
class SectionTracker(
    private val reportSuccess: Boolean = false,
    private val isHomeCarousel: Boolean = false,
    private val targetSection: Section? = null,
    private var currentSection: Section? = null,
    private var feedItem: FeedItem? = null
) {
    /**
     * Shared by every instance; nothing in this class posts to it.
     */
    companion object {
        @JvmField
        val registry = EventBus<SectionTrackerEvent>()
    }

    /**
     * Holds all the mutable per-session state, so logSectionViewed can reset everything at once by
     * swapping in a new instance, including the body fields that the data class constructor does
     * not cover.
     */
    private data class Values(
        var sessionStartTime: Long = 0,
        var pausedTime: Long = 0,
        var pausedTimestamp: Long = 0,
        var itemTappedCount: Int = 0,
        var flipCount: Int = 0,
        var subActivitiesTime: Long = 0,
        var reachedEndOfFeed: Boolean = false,
        var paused: Boolean = false,
        var sessionActive: Boolean = false
    ) {
        var carouselFlipCount: Int = 0
        var viewCount: Int = 0
        /**
         * Stays null until the first addViewedAd; while it is null, getViewCount falls back to
         * viewCount.
         */
        var viewedAds: MutableSet<Ad>? = null
        val shownItems = HashSet<FeedItem>()
        val readItems = HashSet<FeedItem>()
    }

    private var state = Values()

    /**
     * Wall time since entry minus finished pauses. For example, with a start of 10_000, now at
     * 70_000 and 15_000 paused, the result is 45_000 ms. A pause still in progress is only
     * subtracted once resume runs.
     */
    private val elapsedTime: Long get() = SystemClock.elapsedRealtime() - state.sessionStartTime - state.pausedTime
    /**
     * Adds the time reported through addSubActivitiesTime on top of the in-section time.
     */
    private fun totalTimeSpent() = elapsedTime + state.subActivitiesTime

    fun addSubActivitiesTime(subActivitiesTime: Long) {
        state.subActivitiesTime += subActivitiesTime
    }

    fun addTapCount(countDiff: Int) {
        state.itemTappedCount += countDiff
    }

    fun addFlipCount(countDiff: Int) {
        state.flipCount += countDiff
    }

    fun setReachedEndOfFeed(reachedEndOfFeed: Boolean) {
        state.reachedEndOfFeed = reachedEndOfFeed
    }

    fun isPaused(): Boolean = state.paused

    /** Whether the section's session was entered ([logSectionEnter]) and not ended since. */
    fun isStarted(): Boolean = state.sessionActive

    fun hasReachedEndOfFeed(): Boolean = state.reachedEndOfFeed

    fun getFlipCount(): Int = state.flipCount

    fun getTapCount(): Int = state.itemTappedCount

    fun getSubActivitiesTime(): Long = state.subActivitiesTime

    fun incrementViewCount() {
        state.viewCount++
    }

    /**
     * Has no effect outside an active session. Calling it again before resume moves the pause
     * start to the later time.
     */
    fun pause() {
        if (state.sessionActive) {
            state.pausedTimestamp = SystemClock.elapsedRealtime()
            state.paused = true
        }
    }

    fun resume() {
        if (state.sessionActive) {
            // A timestamp of zero means pause never ran in this state, so nothing is added.
            if (state.pausedTimestamp > 0) {
                state.pausedTime += (SystemClock.elapsedRealtime() - state.pausedTimestamp)
            }
            state.paused = false
        }
    }

    /**
     * Once any ad has been recorded, this returns the number of distinct ads and ignores
     * viewCount.
     */
    fun getViewCount(): Int = state.viewedAds?.size ?: state.viewCount

    fun addViewedAd(ad: Ad) {
        if (state.viewedAds == null) {
            state.viewedAds = mutableSetOf()
        }

        // The set keeps one entry per equal Ad, so the same ad counted twice still adds one.
        state.viewedAds?.add(ad)
    }

    fun logSectionEnter(section: Section, navFrom: String) {
        // Marks the session active before timing starts, which is what allows pause and resume to
        // take effect afterwards.
        state.sessionActive = true
        state.sessionStartTime = SystemClock.elapsedRealtime()

        val event: UsageEvent = UsageTracker.createEvent(
            UsageEvent.EventCategory.section,
            UsageEvent.EventAction.enter,
            section
        )

        event[UsageEvent.CommonEventData.target_id] = targetSection?.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom

        // Tracks if entering a section from the Home Carousel
        if (isHomeCarousel) {
            event[UsageEvent.CommonEventData.method] = UsageEvent.MethodEventData.home_carousel
        }

        event.submit(true)

        // A feed item passed to the constructor is logged as entered along with the section.
        feedItem?.also {
            FeedItemUsageLogger.logUsage(it, currentSection, navFrom, null, null)
        }

        val firebaseAnalytics = FlipboardManager.instance.analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, section.remoteId)
        bundle.putString(FirebaseAnalytics.Param.SOURCE, navFrom)
        // The title and the feed type are only added to the Firebase bundle when they are
        // non-null.
        section.displayTitle?.let {
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, it)
        }
        section.feedType?.let {
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, it)
        }
        firebaseAnalytics.logEvent("section_enter", bundle)
    }

    fun logSectionViewed(section: Section, navFrom: String) {
        // Closes any open pause first, so its length is taken out of elapsedTime before the time
        // is measured.
        if (state.paused) {
            resume()
        }

        // When reportSuccess is set and the app runs the NGL variant, or the section is a bundle
        // or has an NGL feed config, the carousel flip count is used as it is. Otherwise the first
        // page also counts, so 3 flips are reported as 4.
        val flipCount: Int = when {
            reportSuccess -> when {
                AppInitializer.isNglVariant() -> state.carouselFlipCount
                section.isBundle -> state.carouselFlipCount
                section.nglFeedConfig != null -> state.carouselFlipCount
                else -> state.flipCount + 1
            }
            else -> state.flipCount + 1
        }

        // 43200000ms = 12 hours
        // A time_spent above this is treated as inaccurate and marked with -1.
        val fixedTimeSpent = if (totalTimeSpent() > 43_200_000) -1L else totalTimeSpent()

        val event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
        event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        event[UsageEvent.CommonEventData.target_id] = targetSection?.remoteId
        event.set(UsageEvent.CommonEventData.partner_id, section.partnerId2)
        event.set(UsageEvent.CommonEventData.item_density_override, section.prominenceOverrideType)
        event.set(UsageEvent.CommonEventData.ad_type, section.adType)
        event.set(UsageEvent.CommonEventData.referring_section_id, section.description)
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.set(UsageEvent.CommonEventData.type, section.feedType)
        // The layout time leaves out sub-activity time, while time_spent below includes it.
        event.set(UsageEvent.CommonEventData.layout_time_spent, elapsedTime)
        event.set(UsageEvent.CommonEventData.tap_count, state.itemTappedCount)
        // Counts the distinct items recorded by logFeedItemViewed in this session.
        event.set(UsageEvent.CommonEventData.number_items, state.readItems.size)
        event[UsageEvent.CommonEventData.flip_count] = flipCount
        event.set(UsageEvent.CommonEventData.view_count, getViewCount())

        // Tracks if entering a section from the Home Carousel.
        if (isHomeCarousel) {
            event[UsageEvent.CommonEventData.method] = UsageEvent.MethodEventData.home_carousel
        }

        // Success is only reported when reportSuccess is set.
        if (reportSuccess) {
            // Set success to 1 if the end of content was reached.
            event[UsageEvent.CommonEventData.success] = if (hasReachedEndOfFeed()) 1 else 0
        }

        // An out-of-range time_spent is logged and left out of the event.
        if (fixedTimeSpent < 0) {
            FlipLogger.MAIN.warn("time_spent in section is too high/low to be accurate")
        } else {
            event[UsageEvent.CommonEventData.time_spent] = fixedTimeSpent
        }

        if (Account.isPaywallService(section.contentService2)) {
            val userSession = FlipboardManager.instance.user
            val service = section.contentService2
            event[UsageEvent.CommonEventData.partner_paywall_status] = userSession.getServiceEntitlement(service)
        }

        event.submit(true)

        // Success is reported for the item only when success reporting is on and the end of the
        // feed was reached.
        feedItem?.also {
            FeedItemUsageLogger.logItemExit(it, currentSection, reportSuccess && hasReachedEndOfFeed(), flipCount, 1, fixedTimeSpent, navFrom, null)
        }

        // Clearing these means a later enter or viewed call on this tracker no longer logs the
        // feed item.
        currentSection = null
        feedItem = null

        if (hasReachedEndOfFeed() && reportSuccess) {
            val endOfFeedEvent: UsageEvent = UsageTracker.createEvent(
                UsageEvent.EventCategory.general,
                UsageEvent.EventAction.end_of_feed,
                section
            )

            endOfFeedEvent.set(UsageEvent.CommonEventData.method, "never_load_more")
            endOfFeedEvent.submit()
        }

        // The reset also sets sessionActive back to false, so pause and resume do nothing until
        // the next logSectionEnter.
        state = Values()
    }

    fun logItemShown(section: Section?, item: FeedItem, displayStyle: String, type: String, pos: Int) {
        // Only log each item per session.
        if (!state.shownItems.contains(item)) {
            state.shownItems.add(item)
            UsageTracker.logItemShown(section?.remoteId, displayStyle, type, item, pos)
        }
    }

    fun addCarouselFlipCount(flipCountDiff: Int) {
        state.carouselFlipCount += flipCountDiff
    }

    fun logFeedItemViewed(section: Section, item: FeedItem, navFrom: String) {
        // Each distinct item is logged and counted as read once per session.
        if (!state.readItems.contains(item)) {
            state.readItems.add(item)
            UsageTracker.logFeedItemViewed(section, item, navFrom)

            if (item.isRateMe()) {
                // A counter stored in preferences that outlives sessions. If it is stored as 2,
                // the event reports 3 and 3 is written back.
                val rateMeShownCount = FlipboardManager.instance.sharedPreferences.getInt(
                        "rate_me_shown_count", 0) + 1
                // track the item shown count
                val event = UsageEvent.create(
                        UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                event[UsageEvent.CommonEventData.type] = "rate_app"
                event[UsageEvent.CommonEventData.number_items] = rateMeShownCount
                event.submit()
                FlipboardManager.instance.sharedPreferences.edit().putInt("rate_me_shown_count", rateMeShownCount).apply()
            }
        }
    }
}
