package flipboard.gui.section

import flipboard.model.FeedItem

/** The group item (franchise) whose items a page shows, and the page's place among the franchise's pages. */
class FranchiseMeta(@JvmField val item: FeedItem) {
    @JvmField
    var title: String? = item.title

    /** The section that shows more of the franchise. */
    @JvmField
    var more: String? = item.detailSectionLink?.remoteid
    var franchiseAuthorUserId: String? = null
    var franchiseAuthorDisplayName: String? = null
    var positionInFranchise: Int = 0
    var totalNumberOfPagesInFranchise: Int = 0
}
