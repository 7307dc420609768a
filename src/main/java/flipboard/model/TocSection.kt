package flipboard.model

import common.model.BaseModel

/** The descriptor of a section: what the table of contents stores about it. */
class TocSection() : BaseModel() {
    var remoteid: String? = null
    var feedType: String? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var imageURL: String? = null
    var image: Image? = null
    var userid: String? = null
    var boardId: String? = null
    var rootTopic: TopicInfo? = null
    var subsections: List<TopicInfo>? = null
    /** A board's magazines (besides its topics). */
    var magazines: List<TocSection> = emptyList()
    var version: Int = 0
    var isFollowingAuthor: Boolean = false
    /** True for a section the server keeps as the user's daily ("today") feed. */
    var todayFeed: Boolean = false
    @Suppress("PropertyName")
    var _private: Boolean = false

    constructor(remoteid: String?, title: String?) : this() {
        this.remoteid = remoteid
        this.title = title
    }
}
