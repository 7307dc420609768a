/*
 * Logs a failed topical_board create event from home_carousel and ignores the thrown error itself.
 */
package flipboard.gui

import flipboard.gui.board.logMagazineCreateEvent
import io.reactivex.functions.Consumer

object BoardLoadFailedConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        logMagazineCreateEvent("topical_board", 0, "home_carousel")
    }
}
