package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TocSection

/** The plain answer of a Flap call that only says whether it worked. */
open class FlipboardBaseResponse : FlapObjectResult<Any>()

/** The results of a section search: flat, and grouped into categories. */
class SectionSearchResponse : FlapObjectResult<Any>() {
    var searchResultItems: List<SearchResultItem> = emptyList()
    var categories: List<SearchResultCategory>? = null
}

/** The answer to accepting an invite to contribute: the magazine, and whether the user was newly added. */
class AcceptInviteResponse : FlapObjectResult<Any>() {
    var results: List<TocSection>? = null
    var created: Boolean = false
}

/** The answer to adding a favourite: the favourites as the server now has them. */
class AddFavoritesResponse : FlapObjectResult<Any>() {
    var favorites: FavoritesResponse? = null
    var maxReached: Boolean = false
}

/** Whether a username can be taken. */
class CheckUsernameResponse : FlapObjectResult<Any>() {
    var username: String? = null
    var available: Boolean = false
}

/** A short link to a section. */
class ShortenSectionResponse : FlapObjectResult<Any>() {
    var permalink: String? = null
}

/** A short link to an article ([result]). */
class ShortenURLResponse : FlapObjectResult<String>()

/** Short links to an article: straight to it, and to its preview. */
class ShortenURLMultipleLinkResponse : FlapObjectResult<Any>() {
    var articleDirectLink: String? = null
    var articlePreviewLink: String? = null
}

/** The counts of unread notifications, per section remote id. */
class UnreadNotificationsResponse : FlapObjectResult<Any>() {
    var unreadCounts: Map<String, Int>? = null

    fun getUnreadCount(remoteId: String): Int = unreadCounts?.get(remoteId) ?: 0
}
