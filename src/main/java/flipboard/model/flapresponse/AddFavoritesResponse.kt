package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

// Minimal (helper A owns flipboard.model): the answer to adding favourites; on failure, the favourites as they are.
class AddFavoritesResponse(
    val favorites: FavoritesResponse? = null,
    val maxReached: Boolean = false
) : FlapObjectResult<Any>()
