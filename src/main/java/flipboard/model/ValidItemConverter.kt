/*
 * Turns raw FeedItem records into typed ValidItem models, returning null whenever a field that a
 * model requires is missing. The conversion picks a builder by the item's type string. Each
 * builder starts from a shared ItemCore built by getValidCore and usually an AuthorCore built by
 * getAuthor. Several builders call toValidItem again on nested items (activity targets, group
 * children, inline videos), so validation and ad wrapping apply at every level. Ad wrapping
 * happens last, in toValidItem, after the rest of the item has been validated.
 */
package flipboard.model

import flipboard.util.CrashReporter
import toolkit.extensions.nullIfEmpty
import toolkit.extensions.trimStat

/**
 * Content quality that getValidCore uses when the item does not give one.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * Given a [FeedItem] convert to a [ValidItem] if possible. Not all items are valid,
 * so this function may return null. Clickable items that carry a flint ad are wrapped in a [NativeAdItem].
 *
 * @receiver The item to convert
 * @param reciprocal Passed on to the item cores; the items inside a group are converted with true
 */
fun FeedItem.toValidItem(reciprocal: Boolean = false) : ValidItem<FeedItem>? {
    // The ad is read up front but used only when conversion succeeds and the result is a
    // ValidClickableItem. Any other kind of item silently drops the ad. Missing click tracking
    // URLs become an empty list, so the wrapper never receives null.
    val nativeAd = flintAd
    val static = toValidItemIgnoringAds(reciprocal)
    return if (static != null) {
        when {
            nativeAd != null && static is ValidClickableItem -> NativeAdItem(static, nativeAd, clickValue, clickTrackingUrls ?: emptyList())
            else -> static
        }
    } else null
}

/**
 * A post with a non-empty similarItems list becomes a roundup instead of a plain post. Null and
 * unrecognised types both fall through to UnknownItem, which needs a valid core and a source URL.
 */
private fun FeedItem.toValidItemIgnoringAds(reciprocal: Boolean = false) : ValidItem<FeedItem>? = when (type) {
    "post"                      -> if (similarItems.isNullOrEmpty()) toPostItem(reciprocal) else toRoundupItem(reciprocal)
    "image"                     -> toImageItem(reciprocal)
    "video"                     -> toVideoItem(reciprocal)
    "activity"                  -> toActivityItem(reciprocal)
    "status"                    -> toStatusItem(reciprocal)
    "section"                   -> toSectionLinkItem(reciprocal)
    "group"                     -> toFranchiseItem(reciprocal)
    "sectionCover"              -> toSectionCoverItem(reciprocal)
    "album"                     -> toAlbumItem(reciprocal)
    "audio"                     -> toAudioItem(reciprocal)
    null                        -> getValidCore(reciprocal)?.let {
        // The return here leaves toValidItemIgnoringAds entirely, because let is inline. An
        // unknown item without a source URL therefore yields null and is never reported.
        UnknownItem(it, sourceURL ?: return null).also {
            CrashReporter.recordNonFatal(IllegalArgumentException("Trying to convert unknown item type: $type"))
        }
    }
    else                        -> getValidCore(reciprocal)?.let {
        UnknownItem(it, sourceURL ?: return null).also {
            CrashReporter.recordNonFatal(IllegalArgumentException("Trying to convert unknown item type: $type"))
        }
    }
}

fun FeedItem.toActivityItem(reciprocal: Boolean = false): ActivityItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val author = getAuthor()
    // The target goes through toValidItem with the default reciprocal value, so it can itself come
    // back ad-wrapped. An activity whose target fails validation is discarded.
    val item = refersTo?.toValidItem() ?: return null
    return ActivityItem(core, author, item)
}

fun FeedItem.toStatusItem(reciprocal: Boolean = false) : StatusItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val url = sourceURL
    // Blank text counts as missing; for example, "  " becomes null and rejects the status.
    val text = text?.ifBlank { null } ?: return null
    // Section links that fail validation are dropped, and a null list becomes an empty one.
    val feedLinks = sectionLinks
                ?.mapNotNull { it.toValidSectionLink() }
                .orEmpty()
    val author : AuthorCore? = getAuthor()
    val listStyle = style
    return StatusItem(core, url, text, feedLinks, author, listStyle)
}

fun FeedItem.toVideoItem(reciprocal: Boolean) : VideoItem<FeedItem>? {
    return if (sourceDomain == "youtube.com") {
        return toVideoYoutubeItem(reciprocal)
    } else {
        return toVideoUrlItem(reciprocal)
    }
}

fun FeedItem.toVideoUrlItem(reciprocal: Boolean) : VideoUrlItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val url = sourceURL ?: return null
    val title = title ?: return null
    val poster = posterImage?.toValidImage()
    val author = getAuthor()
    // A zero or negative duration is treated as unknown.
    val duration = duration.takeIf { it > 0 }
    // Playback prefers the H.264 URL, then the video site URL. sourceURL was already required
    // non-null above, so this chain always produces a value.
    val videoUrl = h264URL ?: videoSiteURL ?: sourceURL ?: return null

    return VideoUrlItem(core, url, title, poster, author, duration, videoUrl)
}

fun FeedItem.toVideoYoutubeItem(reciprocal: Boolean) : VideoYoutubeItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val title = title ?: return null
    val poster = posterImage?.toValidImage()
    val author = getAuthor()
    val url = sourceURL ?: return null
    return VideoYoutubeItem(core, title, poster, author, url)
}

fun FeedItem.toImageItem(reciprocal: Boolean) : ImageItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val url = sourceURL ?: return null
    val image = getAvailableImage()?.toValidImage() ?: return null
    // Display text falls back from the title to the primary item's plain text, then the stripped
    // excerpt, then the first URL. It may still end up null, which the image item accepts.
    val text = title ?: getPrimaryItem().plainText ?: getStrippedExcerptText() ?: urls?.firstOrNull()
    val author = getAuthor()
    val adMetrics = getAdMetricValues()?.toValidAdMetrics()

    return ImageItem(core, url, image, text, author, adMetrics)
}

fun FeedItem.toPostItem(reciprocal: Boolean) : PostItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val url = sourceURL ?: return null
    val author = getAuthor()
    val postItemCore = getPostItemCore() ?: return null

    return PostItem(core, url, author, postItemCore)
}


fun FeedItem.toAlbumItem(reciprocal: Boolean) : AlbumItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val author = getAuthor()
    val title = strippedTitle?.trimStat() ?: return null
    val description = description?.trimStat()
    // Only image children with an image that passes validation count. nullIfEmpty turns an empty
    // result into null, so an album needs at least one valid image.
    val images = items?.filter { it.isImage }?.mapNotNull { it.image?.toValidImage() }?.nullIfEmpty() ?: return null
    val url = sourceURL ?: return null

    return AlbumItem(core, author, title, description, images, url)
}

fun FeedItem.toAudioItem(reciprocal: Boolean) : AudioItem<FeedItem>? {
    // Fall back to the first inline item when this item has no audio URL of its own
    val item = (if (audioURL.isNullOrBlank()) inlineItems?.firstOrNull()?.takeIf { !it.audioURL.isNullOrBlank() } else this) ?: return null
    val core = getValidCore(reciprocal) ?: return null
    val author = getAuthor()
    // The chosen item is either this item or the first inline item, and in both cases its audioURL
    // was checked as not blank above. Only the URL, title and artist come from that chosen item;
    // the other fields always come from this item.
    val audioUrl = item.audioURL ?: return null
    val title = item.strippedTitle?.trimStat()
    val artist = item.artist?.trimStat()
    val source = postedBy?.trimStat()
    val description = description?.trimStat()
    val image = albumArtImage?.toValidImage()

    return AudioItem(core, author, audioUrl, title, artist, source, description, image)
}

fun FeedItem.getPostItemCore() : PostItemCore<FeedItem>? {
    val inlineImages = inlineItems?.filter { it.isImage }?.mapNotNull { it.image } ?: listOf()
    // The item's own inline image comes first and may be null; the mapNotNull below removes null
    // or invalid entries.
    val images = listOf(inlineImage) + inlineImages
    val title = title?.ifBlank { null } ?: return null
    val validImages = images.mapNotNull { it?.toValidImage() }
    // topVideo is null when there are no inline items, and otherwise a possibly empty list. Only
    // results that are VideoItem instances survive the filter.
    val topVideo = inlineItems?.filter { it.isVideo }?.mapNotNull { it.toValidItem() }?.filterIsInstance<VideoItem<FeedItem>>()

    return PostItemCore(title, getStrippedExcerptText(), sourceAMPURL, validImages, topVideo)
}

fun FeedItem.toSectionCoverItem(reciprocal: Boolean) : SectionCoverItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val feed = section ?: return null
    // A section cover is rejected unless it has a section and that section has a remote id.
    val feedId = feed.remoteid ?: return null
    val categoryName = title ?: return null
    val categoryImage = feed.tileImage?.toValidImage()
    val imageAttribution = imageAttribution?.trimStat()
    val description = description
    val author = getAuthor()

    return SectionCoverItem(core, feedId, categoryName, categoryImage, imageAttribution, description, author)
}

fun FeedItem.toSectionLinkItem(reciprocal: Boolean) : SectionLinkItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    // Unlike the other converters, a missing source URL does not reject a section link item; a
    // fixed fallback is used instead.
    val url = sourceURL ?: "https://home.example"
    val title = title ?: return null
    val link = detailSectionLink?.toValidSectionLink() ?: return null
    val feedType = section?.feedType
    val image = section?.tileImage?.toValidImage()
    val author = getAuthor()
    return SectionLinkItem(core, url, title, link, feedType, image, author)
}

fun FeedItem.toFranchiseItem(reciprocal: Boolean) : FranchiseItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    // The customizer's title overrides the item's own title. Both may be null, because a title is
    // not required here.
    val title = customizer?.customizations?.title ?: title
    // Children are converted with reciprocal set to true, and invalid children are dropped. A null
    // items list rejects the group, but an empty list is accepted.
    val franchiseItems = items?.mapNotNull { it.toValidItem(true) } ?: return null
    val detailLink = detailSectionLink?.toValidSectionLink()
    val hasCustomNumbering = customizer?.customizations?.itemRenderHints?.numbered ?: false
    val message = customizer?.customizations?.text ?: description
    val listStyle = style

    return FranchiseItem(core, title, franchiseItems, detailLink, hasCustomNumbering, message, listStyle)
}

fun FeedItem.toRoundupItem(reciprocal: Boolean) : RoundupItem<FeedItem>? {
    val core = getValidCore(reciprocal) ?: return null
    val sourceUrl = sourceURL ?: return null
    val author = getAuthor()
    val postItemCore = getPostItemCore() ?: return null

    return RoundupItem(core, author, postItemCore, sourceUrl)
}

/**
 * Null if the customizer, its customizations or its render hints are missing.
 */
val FeedItem.style : String?
    get() {
        return customizer?.customizations?.itemRenderHints?.style
    }

val FeedItem.displaySize : CustomizationsRenderHints.Size?
    get() {
        return customizer?.customizations?.itemRenderHints?.size
    }

/**
 * The id is the only required field; every other core field is optional.
 */
fun FeedItem.getValidCore(reciprocal: Boolean) : ItemCore<FeedItem>? {
    val id = id ?: return null
    // Only the first referring item is considered, and only when it is a status. Converting it
    // calls getValidCore again for that status, with the same reciprocal flag.
    val referringItem = referredByItems?.getOrNull(0)?.takeIf { it.isStatus }?.toStatusItem(reciprocal)
    val service = service
    // A non-positive creation date becomes null.
    val dateCreated = dateCreated.takeIf { it > 0 }
    val contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT
    val size = displaySize?.toValidItemSize()
    val domain = sourceDomain

    return ItemCore(id, this, referringItem, reciprocal, service, dateCreated, contentQuality, size, domain)
}

/**
 * Always returns an AuthorCore, even when every field is null; invalid section links and images
 * become null rather than failing.
 */
fun FeedItem.getAuthor() = AuthorCore(
        authorDisplayName = authorDisplayName,
        authorSectionLink = authorSectionLink?.toValidSectionLink(),
        authorImage = authorImage?.toValidImage(),
        authorUsername = authorUsername
)

/**
 * The mapping is one to one. Because the when is exhaustive over the enum, adding a new size
 * constant breaks compilation until it is mapped here.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize() : ValidItem.Size {
    return when (this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }
}
