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
    /** The title of the list its category belongs to (e.g. a service, in a social search). */
    var categoryList: String = ""
    /** The title of its category. */
    var categoryTitle: String = ""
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
    val category: String = ""
    val categoryTitle: String = ""
    /** The query that fetches more results of this category. */
    val moreResult: String? = null
    var searchResultItems: List<SearchResultItem> = emptyList()
}
