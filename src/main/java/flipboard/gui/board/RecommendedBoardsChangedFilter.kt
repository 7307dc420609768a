/*
 * Passes only SectionsChangedEvent instances, so a following cast of the same type cannot fail.
 */
package flipboard.gui.board

import flipboard.service.SectionsChangedEvent as RecommendedBoardsChanged
import io.reactivex.functions.Predicate

object RecommendedBoardsChangedFilter : Predicate<Any> {
    override fun test(obj: Any): Boolean {
        return obj is RecommendedBoardsChanged
    }
}
