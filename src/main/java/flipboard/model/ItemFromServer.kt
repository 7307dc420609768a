package flipboard.model

import common.model.BaseModel

/**
 * The fields of an item as the Flap server sends them (a post, image, video, status, section link,
 * group …); [FeedItem] adds what the app works out from them.
 */
open class ItemFromServer : BaseModel() {
    var id: String? = null
    var type: String? = null
    var subtype: String? = null
    var service: String? = null
    var contentService: String? = null
    var hashCode: Long = 0
    var dateCreated: Long = 0
    var hideTimelineDate: Boolean = false
    /** Set on the item a link opened the feed at: the screen opens it right away. */
    var preselected: Boolean = false

    var title: String? = null
    var text: String? = null
    var excerptText: String? = null
    var description: String? = null
    var contentQuality: String? = null
    var nsfw: Int = 0
    var isRetweetText: Boolean = false

    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    var flipboardSocialId: String? = null
    var postedBy: String? = null
    var artist: String? = null

    var sourceURL: String? = null
    var sourceAMPURL: String? = null
    var sourceDomain: String? = null
    var hostDisplayName: String? = null
    var sourceMagazineURL: String? = null
    /** The magazine a flipped item is in. */
    var magazineTarget: String? = null
    var videoSiteURL: String? = null
    var h264URL: String? = null
    var videoEmbedHTML: String? = null
    var audioURL: String? = null
    var urls: List<String>? = null
    var partnerID: String? = null
    var article: Article? = null

    var image: Image? = null
    var inlineImage: Image? = null
    var posterImage: Image? = null
    var albumArtImage: Image? = null
    var imageAttribution: String? = null
    var width: Int = -1
    var height: Int = -1
    var duration: Long = 0

    /** For items that are a section (type "section"): the section, and its link fields. */
    var section: FeedSection? = null
    var remoteid: String? = null
    var feedType: String? = null
    @Suppress("PropertyName")
    var _private: Boolean = false
    var sectionID: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
    var reason: Note? = null

    var refersTo: FeedItem? = null
    var original: FeedItem? = null
    var originalFlip: FeedItem? = null
    var items: List<FeedItem>? = null
    var inlineItems: List<FeedItem>? = null
    var referredByItems: List<FeedItem>? = null
    var similarItems: List<FeedItem>? = null
    var crossPosts: List<FeedItem?>? = null

    var canLike: Boolean = false
    var canUnlike: Boolean = false
    var canShare: Boolean = false
    var canShareLink: Boolean = false
    var canFetchCommentary: Boolean = false

    var canReply: Boolean = false
    var canRead: Boolean = false
    var canUnread: Boolean = false
    var isRead: Boolean = false
    var customizer: Customizer? = null
    var groupRenderHints: FeedItemRenderHints? = null
    var additionalUsage: Map<String, Any>? = null

    /** Ad fields. */
    var metricValues: AdMetricValues? = null
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var vast: Vast? = null
    var size: Dimensions? = null
    @Suppress("PropertyName")
    var dfp_ad_sizes: List<Dimensions>? = null

    /** Notification fields (the items of the notifications section): what happened (comment, like, followYou …),
     *  whether it stands for several, the thing it is about, and a link to open when it names no item or section. */
    var notificationType: String? = null
    var grouped: Boolean = false
    var contentImage: Image? = null
    var contentTitle: String? = null
    var actionURL: String? = null
}
