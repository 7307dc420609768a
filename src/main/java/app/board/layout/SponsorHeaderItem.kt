/*
 * Sponsor header feed item holding a name and an optional image, with all three flags false.
 */
package app.board.layout

import flipboard.model.ValidImage

class SponsorHeaderItem(
    val name: String,
    val image: ValidImage?
) : PackageItem(FeedItemTypes.FeedItemKind.AdItemType.SPONSOR_HEADER, false, false, false), ContentMarker
