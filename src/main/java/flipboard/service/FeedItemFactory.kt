package flipboard.service

// DRAFT (helper P) for src/main/java/flipboard/service/FeedItemFactory.kt: compiles only once FeedItem is in.
// FeedItem needs activityTypes; likedItemFromActivity/resolveItem/create/isDisplayable are called by
// GroupLayoutPlanner, TvVideoActivity, VideoActivity, SectionWidgetUpdater (add with them).

/** Facts about item types that items and feeds share. */
object FeedItemFactory {
    /** The item types whose comments, likes and shares the server can send. */
    @JvmField
    val activityTypes: Set<String> = setOf("post", "status", "image", "video", "album", "audio")

    /** The item types that feeds show: content ([activityTypes]), links to sections and topics, groups and page boxes. */
    private val displayableTypes: Set<String> = activityTypes + setOf("section", "topic", "group", "pagebox")

    /** The item that a "liked" activity item is about, to show in the activity's place. */
    @JvmStatic
    fun likedItemFromActivity(activity: flipboard.model.FeedItem): flipboard.model.FeedItem? =
        activity.refersTo?.takeIf { isDisplayable(it) }
    /** The item to show for [item]: what an activity item (a like, a share) is about, else the item itself. */
    @JvmStatic
    fun resolveItem(item: flipboard.model.FeedItem?): flipboard.model.FeedItem? =
        if (item?.isActivityItem() == true) item.refersTo ?: item else item

    /** Whether a feed can show [item] (its type is one of [displayableTypes]). */
    @JvmStatic
    fun isDisplayable(item: flipboard.model.FeedItem): Boolean = item.type in displayableTypes
}
