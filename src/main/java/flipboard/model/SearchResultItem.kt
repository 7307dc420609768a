package flipboard.model

import common.model.BaseModel

/** One result of a search: a section (topic, magazine, profile …) or a story. */
class SearchResultItem : BaseModel() {
    var remoteid: String? = null
    var feedType: String? = null
    var title: String? = null
    var description: String? = null
    var imageURL: String? = null
    var isFavicon: Boolean = false
    var service: String? = null
    var verifiedType: String? = null
    var metricsDisplay: String? = null
    var magazineAuthor: String? = null
    /** The result category it came in (see [SearchResultCategory.category]). */
    var category: String? = null
    /** How strongly it matches, within its category. */
    var categoryWeight: Float = 0f
    /** How high its category ranks in the list of categories. */
    var categoryListWeight: Float = 0f

    companion object {
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_STORY = "story"
        const val FEED_TYPE_KEYWORD_SEARCH = "search"
    }
}

/** One category of search results (top result, topics, magazines, people …). */
class SearchResultCategory : BaseModel() {
    var category: String? = null
    var categoryTitle: String? = null
    /** The query that fetches more results of this category. */
    var moreResult: String? = null
    var searchResultItems: List<SearchResultItem> = emptyList()
}
