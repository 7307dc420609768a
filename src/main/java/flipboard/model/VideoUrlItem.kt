/*
 * Extends VideoItem, passes every constructor argument through unchanged and adds only a non-null
 * videoUrl.
 */
package flipboard.model

class VideoUrlItem<T>(
    core: ItemCore<T>, sourceUrl: String, title: String,
    image: ValidImage?, author: AuthorCore, duration: Long?, val videoUrl: String
) : VideoItem<T>(core, sourceUrl, title, image, author, duration) {

}
