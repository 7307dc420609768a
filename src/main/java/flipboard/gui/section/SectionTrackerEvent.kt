package flipboard.gui.section

/** Something that counts towards the usage of the section [remoteId], posted on SectionTracker.registry. */
open class SectionTrackerEvent(val remoteId: String)
