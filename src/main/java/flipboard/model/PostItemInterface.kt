package flipboard.model

/** The content of a post: title, excerpt and media. */
interface PostItemInterface<T> {
    val title: String
    val excerpt: String?
    val ampUrl: String?
    val images: List<ValidImage>?
    val videos: List<VideoItem<T>>?
}
