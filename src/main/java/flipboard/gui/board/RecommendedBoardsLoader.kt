/*
 * Used as a flatMap step, it fetches favorites, stores each emitted list in the shared reference,
 * then re-emits the unchanged boards response for that list.
 */
package flipboard.gui.board

import flipboard.io.FavoritesManager
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.concurrent.atomic.AtomicReference

internal class RecommendedBoardsLoader (
    private val sectionsRef: AtomicReference<List<Section>?>
) : Function<RecommendedBoards, Observable<RecommendedBoards>> {

    override fun apply(bodyResponse: RecommendedBoards): Observable<RecommendedBoards> {
        return FavoritesManager.fetchFavorites().doOnNext(
            Consumer<List<Section>> { favorites -> sectionsRef.set(favorites)
            })
        .map(Function<List<Section>, RecommendedBoards> { bodyResponse })
    }
}
