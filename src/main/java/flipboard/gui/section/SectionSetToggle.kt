package flipboard.gui.section

import flipboard.service.Section

/** Keeps [section] in [set] while its tune row is selected. */
internal class SectionSetToggle(private val set: MutableSet<Section>, private val section: Section) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        if (selected) set.add(section) else set.remove(section)
    }
}
