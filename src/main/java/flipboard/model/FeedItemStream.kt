package flipboard.model

import common.model.BaseModel

/** A list of items as a server sends it (e.g. an ad's promoted collection). */
class FeedItemStream : BaseModel() {
    var items: List<FeedItem>? = null
}
