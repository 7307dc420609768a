package app.vast

/** Which kinds of ad a place in the app takes (a section's pages take all, an article only native ones). */
class AdOptions(
    val allowFullPage: Boolean,
    val allowVideo: Boolean,
    val allowNative: Boolean,
    /** Keep the server's second ad as the backup of the first, shown when the first is dropped for brand safety. */
    val allowBackup: Boolean
)
