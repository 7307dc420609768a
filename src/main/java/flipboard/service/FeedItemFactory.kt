package flipboard.service

// DRAFT (helper P) for src/main/java/flipboard/service/FeedItemFactory.kt: compiles only once FeedItem is in.
// FeedItem needs activityTypes; likedItemFromActivity/resolveItem/create/isDisplayable are called by
// GroupLayoutPlanner, TvVideoActivity, VideoActivity, SectionWidgetUpdater (add with them).

/** Facts about item types that items and feeds share. */
object FeedItemFactory {
    /** The item types whose comments, likes and shares the server can send. */
    @JvmField
    val activityTypes: Set<String> = setOf("post", "status", "image", "video", "album", "audio")
}
