package flipboard.gui.section

/** Time ([duration] ms) spent in a player opened from the section [remoteId], posted on SectionTracker.registry. */
class SectionTimeSpent(remoteId: String, duration: Long) : SectionTrackerEvent(remoteId, duration)
