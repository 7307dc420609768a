/*
 * Derives the display fields of a feed row from one content item. Each field checks the item's
 * concrete kind, and kinds without a case get null. The image, title and author fields are
 * computed once, when the summary is built.
 */
package app.board.layout

import app.util.nullIfBlank
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.AuthorInterface
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem
import flipboard.util.FullPageLayoutHelper
import flipboard.util.TextFormatting

class ItemSummary(val item: ValidItem<FeedItem>) {

    // Posts and albums use their largest image by pixel area
    val image: ValidImage? = when (item) {
        is PostItem -> {
            // A null image list gives no image, and on a tie in area the first image wins.
            item.images?.maxByOrNull { it.originalWidth * it.originalHeight }
        }
        is AudioItem -> item.albumArtImage
        is VideoItem -> item.image
        is AlbumItem -> item.images.maxByOrNull { it.originalWidth * it.originalHeight }
        is ImageItem -> item.image
        is SectionLinkItem -> item.image
        else -> null
    }
    /**
     * Audio titles join artist and title, so artist "A" and title "B" give "A - B".
     */
    val title: CharSequence? = when (item) {
        is PostItem -> item.title
        is AudioItem -> listOf(item.artist, item.title).joinToString(" - ")
        is VideoItem -> item.title
        is AlbumItem -> item.title
        is ImageItem -> item.title
        is StatusItem -> item.text
        is SectionLinkItem -> if (item.feedType == "topic") {
            // Only section links with feed type "topic" get topic title formatting.
            TextFormatting.formatTopicTitle(item.title)
        } else {
            item.title
        }
        else -> null
    }
    /**
     * Null for items that do not implement AuthorInterface.
     */
    val authorSectionLink: ValidSectionLink? = (item as? AuthorInterface)?.authorSectionLink
    /**
     * Only section links carry an author image; every other kind gives null.
     */
    val authorImage = (item as? SectionLinkItem)?.authorImage
    // Falls back from the author's title to the source domain
    val authorName = when {
        // Section links use their display name directly, with no domain fallback.
        item is SectionLinkItem -> item.authorDisplayName
        else -> authorSectionLink?.title?.nullIfBlank() ?: item.sourceDomain?.nullIfBlank()
    }
    /**
     * Only the exact value "high" counts as high quality.
     */
    val isHighQuality = (item.contentQuality == "high")
}
