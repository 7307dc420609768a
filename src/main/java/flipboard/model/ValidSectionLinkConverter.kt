/*
 * Three extension functions convert a FeedSectionLink, a Section or a FeedItem into a
 * ValidSectionLink. The FeedSectionLink and FeedItem versions return null when remoteid is null
 * and replace a null type with "unknown". The Section version always returns a link.
 */
package flipboard.model

import flipboard.service.Section

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val domain = this.remoteid
    // A null remoteid gives null instead of a link with no id, so callers must handle null.
    if (domain != null) {
        val sectionTitle = this.title
        val validImage = this.image?.toValidImage()
    val linkType = this.type ?: "unknown"
        return ValidSectionLink(domain, linkType, this.feedType,
            sectionTitle,
            this.description,
            validImage,
            this.service,
            this._private,
            this.referringText,
            this.referringTextLoc)
    }
    return null
}

fun Section.toValidSectionLink(): ValidSectionLink {
    val sectionTitle = this.displayTitle
    // type, referringText and referringTextLoc keep their defaults
    return ValidSectionLink(this.remoteId, feedType = this.feedType,
        title = sectionTitle, description = this.tocSection.description, image = this.tocSection.image?.toValidImage(),
        service = this.service, isPrivate = this.isPrivateSection)
}

fun FeedItem.toValidSectionLink(): ValidSectionLink? {
    val remoteid = this.remoteid
    if (remoteid != null) {
        val feedType = this.feedType
        val title = this.title
        val description = this.description
        val validImage = this.image?.toValidImage()
        val service = this.service
        val type = this.type ?: "unknown"
        // referringText and referringTextLoc are not passed, so they take the constructor's
        // defaults; a null type gives "unknown".
        return ValidSectionLink(remoteid, type, feedType, title,
            description, validImage, service,
            this._private)
    }
    return null
}
