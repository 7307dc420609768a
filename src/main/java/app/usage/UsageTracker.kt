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

    private fun create(action: UsageEvent.EventAction, type: EventDataType, method: MethodEventData): UsageEvent =
        UsageEvent.create(action, UsageEvent.EventCategory.general)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)
}
