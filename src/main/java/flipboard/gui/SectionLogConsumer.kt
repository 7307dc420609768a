package flipboard.gui

import flipboard.gui.board.MagazineActions
import flipboard.io.FavoritesManager
import flipboard.service.Section
import io.reactivex.functions.Consumer

object SectionLogConsumer : Consumer<Section> {
    override fun accept(section: Section) {
        FavoritesManager.events.post(FavoritesManager.FavoritesEvent.RemoteIdAdded(section.remoteId))
        MagazineActions.logMagazineEvent(divModuleId = "topical_board", success = 1, pageId = "home_carousel", contentPageId = section.tocSection)
    }
}
