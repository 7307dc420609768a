/*
 * Builds a new list and leaves the input unchanged. Input order is kept, and empty input yields an
 * empty list. Non-magazine groups are dropped without checking their hints; magazine groups are
 * dropped when items is null.
 */
package app.board.layout

import flipboard.model.SidebarGroup
import io.reactivex.functions.Function

// Keeps magazine-usage groups that have a "sidebar" render hint and items.
internal object SidebarGroupFilter : Function<List<SidebarGroup>, List<SidebarGroup>> {
    override fun apply(sidebarGroups: List<SidebarGroup>): List<SidebarGroup> {
        var list: MutableList<SidebarGroup> = ArrayList<SidebarGroup>()
        for (sg in sidebarGroups) {
            var acceptGroup = if (sg.isMagazineUsageType) {
                (sg.renderHints.any { it.type == "sidebar" } && sg.items != null)
            } else {
                false
            }
            if (acceptGroup) {
                list.add(sg)
            }
        }
        return list
    }
}
