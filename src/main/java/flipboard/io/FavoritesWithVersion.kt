package flipboard.io

import common.model.BaseModel
import flipboard.model.FeedSection

/** A list of favorites with a version number. */
class FavoritesWithVersion(
        val value: List<FeedSection>,
        val version: Int
) : BaseModel()
