package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** Told about the items a section's pages show. */
interface PageListener {
    /** [item] of [section] is shown, laid out on a page ([displayType], e.g. "layout"). */
    fun onItemDisplayed(section: Section, item: FeedItem, displayType: String)
}
