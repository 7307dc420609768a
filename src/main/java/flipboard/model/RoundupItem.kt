/*
 * Post item built from the same parts, reordered into PostItem's constructor order.
 */
package flipboard.model

class RoundupItem<T> constructor(
    core: ItemCore<T>,
    author: AuthorCore,
    postItemCore: PostItemCore<T>,
    sourceUrl: String
) : PostItem<T>(core, sourceUrl, author, postItemCore)
