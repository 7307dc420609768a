/*
 * Implements PostItemInterface<T> by storing each member as a read-only property; only title is
 * non-null.
 */
package flipboard.model

class PostItemCore<T>(
    override val title: String,
    override val excerpt: String?,
    override val ampUrl: String?,
    override val images: List<ValidImage>?,
    override val videos: List<VideoItem<T>>?
) : PostItemInterface<T>
