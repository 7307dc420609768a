package flipboard.model

import common.model.BaseModel

/** A section as the server lists it (in favourites, "my list", or in an item that links to it). */
class FeedSection : BaseModel() {
    @JvmField
    var remoteid: String = ""
    @JvmField
    var title: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var service: String? = null
    @JvmField
    var feedType: String? = null
    @JvmField
    var imageURL: String? = null
    @JvmField
    var tileImage: Image? = null
    @JvmField
    var proximityRank: Int = 0
}
