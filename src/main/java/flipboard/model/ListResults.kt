package flipboard.model

/** A page of users (followers, people to follow …) and the key of the next page. */
class UserListResult : FlapObjectResult<Any>() {
    @JvmField
    var items: List<FeedSectionLink>? = null
    @JvmField
    var pageKey: String? = null
}

/** The magazines of a user. */
class MagazineListResult : FlapObjectResult<Any>() {
    @JvmField
    var magazines: List<@JvmSuppressWildcards Magazine>? = null
}

/** The community groups of a user. */
class CommunityListResult : FlapObjectResult<Any>() {
    @JvmField
    var communities: List<Magazine>? = null
}

/** A page of a service's sections (its subsections, lists …) and the key of the next page. */
class SectionListResult : FlapObjectResult<Any>() {
    @JvmField
    var items: List<ContentDrawerListItemSection>? = null
    @JvmField
    var pageKey: String? = null
}

/** The root topics that boards are built around. */
class RootTopicsResponse : FlapObjectResult<Any>() {
    @JvmField
    var results: List<TopicInfo>? = null
}
