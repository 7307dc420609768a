package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/** An item view that also shows the page box (a group the server placed in the feed) of its page. */
interface PageboxItemView {
    fun setPagebox(pagebox: SidebarGroup?)
}
