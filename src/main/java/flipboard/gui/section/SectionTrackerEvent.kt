package flipboard.gui.section

/** Time ([duration] ms) spent in another screen opened from the section [remoteId], posted on SectionTracker.registry. */
open class SectionTrackerEvent(val remoteId: String, val duration: Long)
