/*
 * Casts each item to SectionsChangedEvent for an RxJava map; items of any other type throw
 * ClassCastException.
 */
package flipboard.gui.board

import flipboard.service.SectionsChangedEvent as RecommendedBoardsChanged
import io.reactivex.functions.Function

object RecommendedBoardsChangedCaster : Function<Any, RecommendedBoardsChanged> {
    override fun apply(it: Any): RecommendedBoardsChanged {
        return it as RecommendedBoardsChanged
    }
}
