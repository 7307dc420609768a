package flipboard.model

import common.model.BaseModel

/** A link from an item to a section (its author, topic, magazine …), as the server sends it. */
class FeedSectionLink : BaseModel() {
    var type: String? = null
    var linkType: String? = null
    @JvmField
    var remoteid: String? = null
    @JvmField
    var feedType: String? = null
    @JvmField
    var title: String? = null
    var subhead: String? = null
    var description: String? = null
    @JvmField
    var service: String? = null
    var image: Image? = null
    var imageURL: String? = null
    var sourceURL: String? = null
    @JvmField
    var userID: String? = null
    @JvmField
    var username: String? = null
    var verifiedType: String? = null
    var isFollowingAuthor: Boolean = false
    var referringText: String? = null
    var referringTextLoc: IntArray? = null
    @Suppress("PropertyName")
    var _private: Boolean = false

    /** A topic link's tag, as the server names the topic in usage ("technology"). */
    var topicTag: String? = null

    fun isType(type: String): Boolean = this.type == type
}
