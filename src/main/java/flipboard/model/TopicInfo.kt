package flipboard.model

import common.model.BaseModel

/** A topic (or board) the user can pick or follow. */
open class TopicInfo : BaseModel() {
    var remoteid: String = ""
    var title: String? = null
    var feedType: String? = null
    var service: String? = null
    var followers: Long = 0
    var subsections: List<TopicInfo>? = null
    var isSelected: Boolean = false
    /** How the board made from this topic can be personalised (its subtopics); "none" when it can't. */
    var customizationType: String? = null

    val isTopic: Boolean
        get() = feedType == "topic"
}
