/*
 * Image feed item tagged "image" for its parent type; author queries are forwarded to author.
 */
package flipboard.model

class ImageItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val image: ValidImage,
    val title: String?,
    val author: AuthorCore,
    val adMetricValues: ValidAdMetrics?) : ValidClickableItem<T>("image", core, sourceUrl), AuthorInterface by author
