/*
 * Builds an author section link from a feed item, choosing the user path from the username or user
 * id and copying the item's type, text, image, service and privacy into a ValidSectionLink.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage

/**
 * Builds section links that point to the author of a feed item.
 */
object AuthorLinkBuilder {

    private fun buildUserPath(item: FeedItem): String {
        // The username path takes priority, and the id path is used only when authorUsername is
        // null; for example, username "abc" gives "flipboard/username%2Fabc". The %2F is a
        // percent-encoded slash.
        return if (item.authorUsername != null) {
            "flipboard/username%2F${item.authorUsername}"
        } else {
            "flipboard/user%2F${item.userid}"
        }
    }

    fun toValidSectionLink(item: FeedItem): ValidSectionLink {
        // A null authorImage is passed on as a null image instead of failing.
        val validLink = ValidSectionLink(
            buildUserPath(item),
            "author",
            item.feedType,
            item.title,
            item.description,
            item.authorImage?.toValidImage(),
            item.service,
            item._private,
            item.authorDisplayName
        )
        return validLink
    }
}
