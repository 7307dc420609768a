/*
 * Makes a "post" clickable item whose author and post members delegate to the passed cores.
 */
package flipboard.model

open class PostItem<T> constructor(
    core: ItemCore<T>,
    sourceUrl: String,
    author: AuthorCore,
    postItemCore: PostItemCore<T>
) : ValidClickableItem<T>("post", core, sourceUrl),
    AuthorInterface by author,
    PostItemInterface<T> by postItemCore
