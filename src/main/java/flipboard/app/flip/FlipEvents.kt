package flipboard.app.flip

import lib.toolbox.events.EventHub

/** What the flipping screens report: pages starting and ending to turn, and the user leaving a flipped feed ([Exit]). */
object FlipEvents : EventHub<FlipEvents.Event>() {
    enum class Direction { NEXT, PREVIOUS }

    sealed class Event

    /** A page began to turn [direction] ([FlipHelper]). */
    class Started(val direction: Direction) : Event()

    /** No page is turning any more. */
    object Finished : Event()

    /** The user left a flipped feed: work started for its pages can stop. */
    object Exit : Event()
}
