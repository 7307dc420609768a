/*
 * Per-item callback that logs each item as viewed through the section's tracker, if the model's
 * view-holder map has one for this section. It also counts calls made while this row is absent
 * from the controller's current items.
 */
package app.board.layout

import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import java.util.concurrent.atomic.AtomicReference

internal class SectionItemUpdater(
    private val row: PackageItem,
    private val controller: SectionFeedController,
    private val count: AtomicReference<Int?>
): (ValidItem<FeedItem>) -> Unit {

    override fun invoke(item: ValidItem<FeedItem>) {
        // A missing or null map entry skips the view logging, but counting still happens.
        val tracker = controller.model.viewHolders[controller.section] as SectionTracker?
        tracker?.logFeedItemViewed(controller.section, item.legacyItem, controller.model.navFrom)
        // A null counter counts as 0, so the first such call sets it to 1.
        if (!controller.currentItems.contains(row)) {
            count.set((count.get() ?: 0) + 1)
        }
    }

}
