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
    /** The id of the section's daily ("today") feed, when it has one. */
    @JvmField
    var todayFeed: String? = null
    @Suppress("PropertyName")
    @JvmField
    var _private: Boolean = false
    @JvmField
    var image: Image? = null
    @JvmField
    var boardId: String? = null
    @JvmField
    var subsections: List<TopicInfo>? = null
    @JvmField
    var dynamicFeed: Boolean = false
    @JvmField
    var mastheadLogoDark: Image? = null
    @JvmField
    var mastheadAvatarImageLight: Image? = null
    /** How many stories the section holds (storyboard cards show it). */
    @JvmField
    var itemCount: Int = 0
}
