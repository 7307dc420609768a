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
    /** Offered already chosen (a board's own topics, the topic it was made from). */
    var preselect: Boolean = false
    /** Not a topic but the picker's "search for more" tag. */
    @Transient
    var isQuasiTopic: Boolean = false

    val isTopic: Boolean
        get() = feedType == "topic"
}
