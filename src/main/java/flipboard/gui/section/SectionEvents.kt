package flipboard.gui.section

import lib.toolbox.events.EventHub

/** Events about the time spent in sections' items, for whoever tracks it. */
object SectionEvents {
    val registry = EventHub<Any>()
}

/** [timeSpent] ms went by on an item of the section [sectionId] opened outside the app (a Custom Tab). */
class SectionTimeEvent(val sectionId: String, val timeSpent: Long)
