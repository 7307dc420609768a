package flipboard.model

import common.model.BaseModel

/** A section in a list the server sends (favourites, "my list"). */
class FeedSection : BaseModel() {
    var remoteid: String = ""
    var title: String? = null
    var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
    var proximityRank: Int = 0
}
