package flipboard.util

/** Loggers of the feeds' item actions. */
object FeedLogs {
    val sectionItems = FlipLogger.getOrCreate("section items")
}
