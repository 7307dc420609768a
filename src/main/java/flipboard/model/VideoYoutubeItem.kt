/*
 * A video item that uses the YouTube URL as its source URL and always leaves duration null.
 */
package flipboard.model

class VideoYoutubeItem<T>(core: ItemCore<T>, title: String, image: ValidImage?, author: AuthorCore, youtubeUrl: String)
    : VideoItem<T>(core, youtubeUrl, title, image, author)
