package flipboard.app.flip

import lib.toolbox.events.EventHub

/** What the flipping screens report: the way a page turns, and the user leaving a flipped feed ([Exit]). */
object FlipEvents : EventHub<FlipEvents.Event>() {
    enum class Direction { NEXT, PREVIOUS }

    sealed class Event

    /** The user left a flipped feed: work started for its pages can stop. */
    object Exit : Event()
}
