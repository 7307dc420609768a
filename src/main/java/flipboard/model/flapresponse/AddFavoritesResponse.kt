package flipboard.model.flapresponse

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult

// Minimal (helper A owns flipboard.model): the answer to adding favourites; on failure, the favourites as they are.
class AddFavoritesResponse(
    val favorites: Favorites? = null,
    val maxReached: Boolean = false
) : FlapObjectResult<Any>() {
    class Favorites(val results: List<FeedSection> = emptyList(), val version: Int = 0)
}
