package flipboard.gui

import flipboard.gui.board.MagazineActions
import io.reactivex.functions.Consumer

object BoardLoadFailedConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        MagazineActions.logMagazineEvent("topical_board", 0, "home_carousel")
    }
}
