package flipboard.gui.board

import flipboard.service.Section

/** A page of the home carousel, at [position] in the pager: a favourite section's feed, or the last page that creates a board. */
sealed class CarouselPage(var position: Int) {

    class SectionCarouselPage(position: Int, val section: Section) : CarouselPage(position) {
        /** The feed shown for [section] while the page is instantiated in the pager. */
        var boardPage: BoardPageController? = null

        override fun toString() = "SectionCarouselPage(${section.remoteId}@$position)"
    }

    class BoardCreationPage(position: Int) : CarouselPage(position) {
        override fun toString() = "BoardCreationPage@$position"
    }
}
