package flipboard.gui.section

/** Time ([duration] ms) spent in another screen opened from the section [remoteId], posted on SectionTracker.registry. */
open class SectionTrackerEvent(val remoteId: String, val duration: Long)
/** Something that counts towards the usage of the section [remoteId] (time spent in it, [duration] ms), posted on SectionTracker.registry. */
open class SectionTrackerEvent(val remoteId: String, val duration: Long = 0)
