/*
 * Posts a favorites event carrying the loaded section's remote id, then logs a successful
 * topical_board create event from home_carousel.
 */
package flipboard.gui

import flipboard.gui.board.logMagazineCreateEvent
import flipboard.io.FavoritesManager
import flipboard.service.Section
import io.reactivex.functions.Consumer

object SectionLogConsumer : Consumer<Section> {
    override fun accept(section: Section) {
        FavoritesManager.events.post(FavoritesManager.FavoritesEvent.RemoteIdAdded(section.remoteId))
        logMagazineCreateEvent("topical_board", 1, "home_carousel", section.tocSection)
    }
}
