/*
 * FeedItem models one item of a feed as the server sends it, adding derived views over the
 * inherited fields: type checks, attribution and caption choice through referredByItems, image and
 * URL choice, ad sizes and brand-safety data. Many getters recurse into original, refersTo, items,
 * inlineItems, crossPosts or parentGroup. Fields marked transient hold per-session state, such as
 * attached ad objects and the parent group. Commentary (likes, comments, shares) lives in an
 * observable property. setNewCommentary, setActivity, setShared and the isLiked setter change it,
 * then notify CommentaryChangedObserver instances that are held weakly, from runnables posted to
 * the main thread.
 */
package flipboard.model

import android.text.TextUtils
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import core.model.commentary.isLikedBy
import core.model.commentary.updateLiked
import core.model.commentary.updateShared
import app.util.AppUtils
import core.util.HttpUtil
import core.util.ObservableDelegate
import app.util.ScreenUtil
import flipboard.activities.SettingsFragment
import flipboard.service.AdManager2
import flipboard.service.ConfigSettings
import flipboard.service.FeedItemFactory
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.util.FeedItemUtil
import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Fields read here but not declared, such as id, type, service, text, sectionLinks and the image
 * fields, come from ItemFromServer.
 */
class FeedItem : ItemFromServer {
    /**
     * Set through setAdHolder, and flintAd reads its ad. equals and hashCode include that ad, so
     * attaching or replacing the holder changes how the item compares and hashes, for example
     * inside a HashSet.
     */
    @Transient
    private var adHolder: AdManager2.AdHolder? = null

    @Transient
    private var facebookNativeAd: NativeAd? = null

    @Transient
    private var dfpUnifiedNativeAd: UnifiedNativeAd? = null

    @Transient
    private var dfpNativeCustomTemplateAd: NativeCustomTemplateAd? = null

    /**
     * Always resolves to this same instance. Only the delegate is transient.
     */
    @delegate:Transient
    val itemForFlipboardLike: FeedItem by lazy {
        this
    }

    var itemInsertIndex: Int = 0

    @Transient
    var presentedBy: String? = null

    /**
     * Cache filled by getStrippedExcerptText from excerptText. Unlike the fields around it, it is
     * not marked transient.
     */
    private var strippedExcerptText: String? = null

    @Transient
    private var hideAvatar: Boolean = false

    @Transient
    var advertiserName : String? = null
    /**
     * Compared in shouldFetchActivity against a time the caller passes in. It stays 0 until a
     * posted setActivity runnable runs, so a new item reports that activity is due for any time of
     * 0 or more.
     */
    @Transient
    private var activityExpires: Long = 0

    @Transient
    var hideCaptionInAttribution: Boolean = false

    // Non-persistent items
    @Transient
    var isBrandSafetyAd: Boolean = false

    /**
     * Computed once, on first access, from text. Later changes to text do not update it.
     */
    @delegate:Transient
    val plainText: String? by lazy { text?.let { HttpUtil.stripHTML(it) } }

    /**
     * Read by findAdditionalUsage and isPremium, so values set on the enclosing group reach this
     * item.
     */
    @Transient
    var parentGroup: FeedItem? = null

    @delegate:Transient
    val strippedTitle: String? by lazy { title?.let { HttpUtil.stripHTML(it) } }

    constructor() : super() {
    }

    /**
     * Builds an author-style item from a section link: service, username, user id, title as
     * display name, source URL and the link's image URL as author image.
     */
    constructor(link: FeedSectionLink) : super() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    constructor(type: String) : super() {
        this.type = type
    }

    /**
     * On the first call with excerptText present, strips HTML, turns newlines and tabs in the
     * first 80 characters into spaces, caches the result and clears excerptText. The raw excerpt
     * is therefore gone afterwards. With neither a cache nor excerptText, it returns null on every
     * call.
     */
    @Synchronized
    fun getStrippedExcerptText(): String? {
        if (strippedExcerptText == null) {
            excerptText?.let {
                strippedExcerptText = stripInitialIndentsAndNewlines(HttpUtil.stripHTML(it))
                excerptText = null
            }
        }
        return strippedExcerptText
    }

    /**
     * Replaces the cache directly. Setting null after a first computation makes later gets return
     * null, because excerptText has already been cleared.
     */
    fun setStrippedExcerptText(strippedExcerptText: String?) {
        this.strippedExcerptText = strippedExcerptText
    }

    /**
     * Checks subtype, while isAttributionLike below checks type.
     */
    val isLikeSubtype: Boolean
        get() = "like" == subtype

    fun isAttributionLike(): Boolean {
        return "like" == type
    }

    /**
     * A "status" item counts as an add only when it is not from the "twitter" service.
     */
    fun isAttributionAdd(): Boolean {
        return !isAttributionTweet() && "status" == type
    }

    fun isAttributionTweet(): Boolean {
        return "twitter" == service
    }

    fun isAttributionYouTube(): Boolean {
        return "youtube" == service
    }

    /**
     * Equal when id and the inherited hashCode property match and both items hold the very same
     * flintAd instance (identity, not equals). Two copies of one server item with no ad are equal
     * (null === null), but the same copies holding two separate Ad objects are not.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj === this)
            return true
        if (obj !is FeedItem) {
            return false
        }
        val o = obj as FeedItem?
        return o!!.id == id && o.hashCode.toLong() == hashCode.toLong() && flintAd === o.flintAd
    }

    /**
     * Mixes the same three parts with the usual 31 multiplier. A null id or a null ad adds 0.
     * Equal items share one ad instance, so their hashes agree.
     */
    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + hashCode.hashCode()
        result = 31 * result + (flintAd?.hashCode() ?: 0)
        return result
    }

    val itemRenderHints: CustomizationsRenderHints?
        get() = customizer?.customizations?.itemRenderHints

    val overlayCustomizations: List<OverlayCustomizations>?
        get() {
            val renderHints = itemRenderHints
            return renderHints?.overlays
        }

    val galleryCustomizations: List<GalleryCustomizations>?
        get() = customizer?.customizations?.itemRenderHints?.galleryLayout

    val customizerVideoUrl: String?
        get() = customizer?.url

    /**
     * Through socialServiceName, this yields flipboardSocialId whenever it is non-null (see
     * socialServiceName), and id otherwise.
     */
    val itemActivityId: String?
        get() = if (socialServiceName() == "flipboard" && flipboardSocialId != null) {
            flipboardSocialId
        } else {
            id
        }

    /**
     * Follows original first, then originalFlip, recursing to the end of the chain. Returns this
     * when the item has neither.
     */
    fun findOriginal(): FeedItem {
        return original?.findOriginal() ?: originalFlip?.findOriginal() ?: this
    }

    /**
     * Own entries go in first, then the parent group's entries, recursively. On a shared key the
     * parent wins: own {"a":1} with parent {"a":2} gives {"a":2}. The LinkedHashMap keeps
     * insertion order.
     */
    fun findAdditionalUsage(): Map<String, Any> {
        val usage = LinkedHashMap<String, Any>()
        additionalUsage?.let { usage.putAll(it) }
        parentGroup?.let { usage.putAll(it.findAdditionalUsage()) }

        return usage
    }

    /**
     * True when any referring post carries an author display name. A null list gives false.
     */
    fun hasItemActionBarAttribution(): Boolean {
        val referredBy = referredByItems ?: return false
        for (post in referredBy) {
            if (post.authorDisplayName != null) {
                return true
            }
        }
        return false
    }

    val isSection: Boolean
        get() = isType("section")

    val isVideo: Boolean
        get() = isType("video")

    val isCinemaLoop: Boolean
        get() = isType("promotedVideo")

    val isVast: Boolean
        get() = vast != null

    val isVideoAd: Boolean
        get() = isCinemaLoop || isVast

    val isAudio: Boolean
        get() = isType("audio")

    val isPagebox: Boolean
        get() = isType("pagebox")

    val isAlbum: Boolean
        get() = isType("album")

    val isImage: Boolean
        get() = isType("image")

    val isSectionCover: Boolean
        get() = isType("sectionCover")

    val isMraidAd: Boolean
        get() = isType("mraid")

    val isMraidAdx: Boolean
        get() = isType("mraid-adx")

    /**
     * A 1x1 size marks the full-bleed case. For "mraid-adx" only the last entry of dfp_ad_sizes is
     * checked: [300x250, 1x1] gives true, but [1x1, 300x250] does not. For "mraid" the single size
     * field must be 1x1.
     */
    val isMraidFullBleed: Boolean
        get() {
            if (isType("mraid-adx") && dfp_ad_sizes != null && dfp_ad_sizes!!.lastOrNull()?.let { it.width == 1 && it.height == 1 } == true) {
                return true
            }
            return if (!isType("mraid")) {
                false
            } else size?.width == 1 && size?.height == 1
        }

    /**
     * Needs a multipageSpan above 0. getMultiPageSpan instead reports -1 when the span is absent.
     */
    val isMultiPage: Boolean
        get() = customizer?.customizations?.itemRenderHints?.multipageSpan?.let { it > 0 } == true

    val isNativeAd: Boolean
        get() = this.isType("native-ad")

    val isNativeAdx: Boolean
        get() = this.isType("native-adx")

    /**
     * Recurses through refersTo, so a wrapper around a web-view ad also counts.
     */
    fun isAdWithWebView(): Boolean {
        return isMraidAd || isMraidAdx || isNativeAdx || refersTo?.isAdWithWebView() ?: false
    }

    val isRoundUp: Boolean
        get() = similarItems?.isNotEmpty() ?: false

    val isStatus: Boolean
        get() = this.isType("status")

    val isPost: Boolean
        get() = this.isType("post")

    private val isComment: Boolean
        get() = "comment" == type

    /**
     * Returns the first referring item that is not a comment. Falls back to this when the list is
     * null, empty or holds only comments, so callers compare the result to this to see whether a
     * real referrer exists.
     */
    fun getPrimaryItem(): FeedItem {
        referredByItems?.let {
            for (post in it) {
                if (!post.isComment) {
                    return post
                }
            }
        }
        return this
    }

    /**
     * Uses the primary referrer only when one exists, its plain text is non-empty, and that text
     * differs from the title according to AppUtils.isDistinctText.
     */
    val captionItem: FeedItem?
        get() {
            val primaryItem = getPrimaryItem()
            val primaryText = primaryItem.plainText
            return if (primaryItem !== this && !TextUtils.isEmpty(primaryText) && AppUtils.isDistinctText(title, primaryText)) {
                primaryItem
            } else null
        }

    /**
     * Checked in order. Retweet text on the primary item gives null. A tweet whose original
     * differs from itself gives this item's plainText. Next comes the first referrer, which may be
     * a comment, unlike getPrimaryItem: its plain text is used when non-empty, not a retweet, and
     * the title is empty or distinct. Last comes captionItem's raw text, which is HTML that has
     * not been stripped.
     */
    val captionText: String?
        get() {
            if (getPrimaryItem().isRetweetText) {
                return null
            }
            val isOriginalTweet = getPrimaryItem().isAttributionTweet()
                    && !getPrimaryItem().isRetweetText
                    && getPrimaryItem().findOriginal() != getPrimaryItem()
            val referredBy = referredByItems?.firstOrNull()
            if (isOriginalTweet) {
                return plainText
            }
            if (referredBy != null && !referredBy.plainText.isNullOrEmpty() && !referredBy.isRetweetText) {
                if (title.isNullOrEmpty() || AppUtils.isDistinctText(title, referredBy.plainText)) {
                    return referredBy.plainText
                }
            }
            return captionItem?.text
        }

    /**
     * Compares the session uid with the primary item's userid. A null uid or "0" never counts as
     * the author.
     */
    fun isAuthor(user: UserSession): Boolean {
        val userid = getPrimaryItem().userid
        val uid = user.uid
        return uid != null && "0" != uid && user.uid == userid
    }

    /**
     * Matches either service prefix regardless of case, so a service starting with the first
     * prefix in any capitalisation qualifies.
     */
    fun isFlipboardItem(): Boolean {
        return service != null && (service!!.startsWith("flipboard", ignoreCase = true) || service!!.startsWith("googlereader", ignoreCase = true))
    }

    /**
     * Needs the service to equal the literal exactly, and sectionID to equal that same literal or
     * to start with "auth/" followed by it. A null sectionID gives false.
     */
    val isGoogleReaderItem: Boolean
        get() = if (service == "googlereader") if (sectionID == "googlereader") {
            true
        } else sectionID?.startsWith("auth/googlereader") ?: false
        else false

    val isFlipmagItem: Boolean
        get() = this.sourceMagazineURL != null

    /**
     * Both this and hasDoubleChinAttribution need the primary item's original to be a different
     * object. They differ only on whether the primary service is "flipboard", so at most one of
     * them is true. A null service counts as not "flipboard".
     */
    fun hasRetweetAttribution(): Boolean {
        val primary = getPrimaryItem()
        val original = primary.findOriginal()
        val isFlipboardAcct = if (primary.service == null) false else primary.service == "flipboard"

        return original !== primary && !isFlipboardAcct
    }

    fun hasDoubleChinAttribution(): Boolean {
        val primary = getPrimaryItem()
        val original = primary.findOriginal()
        val isFlipboardAcct = if (primary.service == null) false else primary.service == "flipboard"


        return original !== primary && isFlipboardAcct
    }

    /**
     * True exactly when getPrimaryItem found a non-comment referrer.
     */
    fun hasServiceItem(): Boolean {
        return getPrimaryItem() !== this
    }

    /**
     * These four getters fall back to 300 wide by 250 high when dfp_ad_sizes is null or empty. For
     * sizes [300x250, 320x50] the max height is 250, max width 320, min width 300 and min height
     * 50.
     */
    val maxDfpAdHeight: Int
        get() {
            if (dfp_ad_sizes != null) {
                return dfp_ad_sizes!!.map { it.height }.maxOrNull() ?: 250
            }
            return 250
        }

    val maxDfpAdWidth: Int
        get() {
            if (dfp_ad_sizes != null) {
                return dfp_ad_sizes!!.map { it.width }.maxOrNull() ?: 300
            }
            return 300
        }

    val minDfpAdWidth: Int
        get() {
            if (dfp_ad_sizes != null) {
                return dfp_ad_sizes!!.map { it.width }.minOrNull() ?: 300
            }
            return 300
        }

    val minDfpAdHeight: Int
        get() {
            if (dfp_ad_sizes != null) {
                return dfp_ad_sizes!!.map { it.height }.minOrNull() ?: 250
            }
            return 250
        }

    fun isRateMe(): Boolean {
        return isType("synthetic-rate-me")
    }

    fun isPromotedAction(): Boolean {
        return isType("promotedAction")
    }

    /**
     * Splits the stripped title on single spaces and lowercases with the default locale: "The Big
     * Game" gives {"the","big","game"}. It adds child keywords recursively. The words that
     * ConfigSettings lists for the locale's language are removed last, and that removal also
     * covers words that came from children.
     */
    fun getBrandSafetyKeywords(): Set<String> {
        val keywords = mutableSetOf<String>()
        val splitTitle = strippedTitle?.split(" ")?.map {it.lowercase(Locale.getDefault())} ?: emptyList()
        keywords.addAll(splitTitle)
        items?.forEach { keywords.addAll(it.getBrandSafetyKeywords()) }
        inlineItems?.forEach { keywords.addAll(it.getBrandSafetyKeywords()) }
        keywords.removeAll(ConfigSettings.instance.AdBrandSafetyUselessWords.get(Locale.getDefault().language)?.map { it.lowercase(Locale.getDefault())} ?: listOf())
        return keywords
    }

    /**
     * Collects additionalUsage["brandSafety"] when it is an ArrayList, plus the tags of items and
     * inlineItems recursively. Any other value type contributes nothing.
     */
    fun getBrandSafetyTags(): Set<String> {
        val tags = mutableSetOf<String>()
        tags.addAll((additionalUsage?.get("brandSafety") as? ArrayList<String>) ?: emptyList<String>())
        items?.forEach { tags.addAll(it.getBrandSafetyTags()) }
        inlineItems?.forEach { tags.addAll(it.getBrandSafetyTags()) }
        return tags
    }

    fun hasSocialContext(): Boolean {
        return this.isStatus || referredByItems?.isNotEmpty() ?: false
    }

    fun hasReferredByItems(): Boolean {
        return !referredByItems.isNullOrEmpty()
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.isNotEmpty() ?: false
    }

    val isSidebar: Boolean
        get() = this.isType("sidebar")

    fun isType(type: String): Boolean {
        return this.type == type
    }

    fun isStoryboardSection(): Boolean {
        return this.isSection && "bundle" == section?.feedType
    }

    fun getMultiPageSpan(): Int {
        return customizer?.customizations?.itemRenderHints?.multipageSpan ?: -1
    }

    fun getVideoUrl(): String? {
        return videoSiteURL ?: sourceURL
    }

    /**
     * Reads the inherited hideTimelineDate flag, and also hides the date when dateCreated is 0.
     */
    fun hideTimelineDate(): Boolean {
        return hideTimelineDate || dateCreated == 0L
    }

    /**
     * Runs on the main thread. The account is looked up by service, not by socialServiceName.
     * Without a matching account nothing changes and no observer is notified.
     */
    fun setShared() {
        FlipboardManager.instance.postOnMainThread(Runnable {
            val account = FlipboardManager.instance.user.findAccount(service)
            if (account != null) {
                commentary.updateShared(true, account)
                notifyCommentaryChanged()
            }
        })
    }

    val moreStoriesSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStories")

    val moreStoriesUserSectionLink: FeedSectionLink?
        get() = getSectionLink("moreStoriesUser")

    val authorSectionLink: FeedSectionLink?
        get() = getSectionLink("author")

    val topicSectionLink: FeedSectionLink?
        get() = getSectionLink("topic")

    val communitySectionLink: FeedSectionLink?
        get() = getSectionLink("community")

    val detailSectionLink: FeedSectionLink?
        get() = getSectionLink("link")

    val magazineSectionLink: FeedSectionLink?
        get() = getSectionLink("magazine")

    /**
     * Returns the first matching link in list order, or null.
     */
    private fun getSectionLink(type: String): FeedSectionLink? {
        return sectionLinks?.find { it.isType(type) }
    }

    /**
     * returns the topic section links of this feed item
     */
    val relatedTopics: List<FeedSectionLink>
        get() {
            return sectionLinks?.filter { it.isType("topic") } ?: emptyList()
        }

    /**
     * returns the feature subsection link of this feed item if one exists
     */
    val optOutSectionLink: FeedSectionLink?
        get() {
            // Returns the first link whose type is "subsection" and whose linkType is "feature".
            sectionLinks?.forEach {
                if (it.type == "subsection" && it.linkType == "feature") {
                    return it
                }
            }
            return null
        }

    /**
     * The override fires when socialId equals flipboardSocialId. socialId returns
     * flipboardSocialId whenever that is non-null, so any item with a flipboardSocialId reports
     * "flipboard" here.
     */
    fun socialServiceName(): String? {
        var service = service
        if (this.socialId != null
                && this.flipboardSocialId != null
                && this.socialId == this.flipboardSocialId) {
            // Override the service if the socialId matches on of our flipboard ids
            service = "flipboard"
        }
        return service
    }

    /**
     * Tests if the most relevant content items in this FeedItem (either the FeedItem itself or its
     * refersTo/original items) have the same source URL.
     * @param other FeedItem to compare to
     * @return True if the source URLs are non-null and equal.
     */
    fun hasSameSourceUrl(other: FeedItem): Boolean {
        if (other.isAMP()) {
            val thisSourceUrl = sourceAMPURL ?: refersTo?.sourceAMPURL
            val otherSourceUrl = other.sourceAMPURL ?: other.refersTo?.sourceAMPURL

            return thisSourceUrl != null && thisSourceUrl == otherSourceUrl
        }

        val thisSourceUrl = sourceURL ?: refersTo?.sourceURL
        val otherSourceUrl = other.sourceURL ?: other.refersTo?.sourceURL

        return thisSourceUrl != null && thisSourceUrl == otherSourceUrl
    }

    /**
     * Picks the first inline video that has an h264URL and a width and height of at least 0.
     */
    val inlineH264VideoItem: FeedItem?
        get() {
            if (this.inlineItems == null) {
                return null
            }
            return this.inlineItems!!.find {
                it.isVideo
                        && it.h264URL != null
                        && it.width > -1
                        && it.height > -1
            }
        }

    /**
     * Like inlineH264VideoItem, but also accepts a video from the "youtube.com" domain that has a
     * sourceURL and no h264URL.
     */
    val inlineH264OrYoutubeVideoItem: FeedItem?
        get() {
            if (this.inlineItems == null) {
                return null
            }
            return this.inlineItems!!.find {
                val isYouTube = "youtube.com" == it.sourceDomain && it.sourceURL != null
                val canBeUsed = it.isVideo && (it.h264URL != null || isYouTube)

                canBeUsed && (it.width > -1 && it.height > -1)
            }
        }

    val isGroup: Boolean
        get() = isType("group")


    /**
     * Holds observers weakly, so registering does not keep them alive. Cleared references are
     * pruned in notifyCommentaryChanged.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by ObservableDelegate { mutableListOf<WeakReference<CommentaryChangedObserver>>() }
    /**
     * Starts as an empty CommentaryResult.Item passed to ObservableDelegate.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by ObservableDelegate { CommentaryResult.Item() }

    /**
     * Needs both a type listed in FeedItemFactory.activityTypes and the canFetchCommentary flag.
     */
    fun canFetchActivity(): Boolean {
        return FeedItemFactory.activityTypes.contains(this.type) && this.canFetchCommentary
    }

    fun shouldFetchActivity(currentTimeSeconds: Long): Boolean {
        return activityExpires <= currentTimeSeconds
    }

    /**
     * Updates the commentary for a FeedItem but is not synchronized!
     * @param commentary new commentary
     */
    @JvmOverloads
    fun setNewCommentary(commentary: CommentaryResult.Item?, reset: Boolean = true) {
        val comment = commentary ?: return

        FlipboardManager.instance.postOnMainThread(Runnable {
            if (this.commentary.commentary != null && comment.commentary != null) {
                if (reset) {
                    // When resetting with new data that has no facepile entries, the old facepiles
                    // are appended to it before it replaces the current commentary.
                    if (!comment.commentary!!.any { it.isFacepile }) {
                        val facepiles = this.commentary.commentary!!.filter { it.isFacepile }
                        for (item in facepiles) {
                            comment.commentary!!.add(item)
                        }
                    }

                    this.commentary = comment
                } else {
                    // Appending pages: the first new entry's type decides which page key is
                    // updated. For example, a page of "like" entries updates likesPageKey. An
                    // empty page yields "", so no key changes.
                    val item = if (comment.commentary!!.isEmpty()) {
                        ""
                    } else {
                        comment.commentary!![0].type.orEmpty()
                    }

                    this.commentary.commentary?.addAll(comment.commentary!!)

                    when (item) {
                        "comment" -> this.commentary.commentsPageKey = comment.commentsPageKey
                        "like" -> this.commentary.likesPageKey = comment.likesPageKey
                        "share" -> this.commentary.sharesPageKey = comment.sharesPageKey
                        else -> {}
                    }
                }
            }

            notifyCommentaryChanged()
        })
    }

    /**
     * A null activity is ignored. hasChanged is measured before merging, the merged result always
     * replaces commentary, and observers hear about it only when it changed. activityExpires is
     * also set inside the posted runnable, so shouldFetchActivity keeps seeing the old value until
     * that runnable runs.
     */
    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        if (activity != null) {
            FlipboardManager.instance.postOnMainThread(Runnable {
                this.activityExpires = activityExpires
                val hasChanged = this.commentary.hasChanged(activity)
                this.commentary = this.commentary.withActivity(activity)
                if (hasChanged) {
                    notifyCommentaryChanged()
                }
            })
        }
    }

    fun canLike(service: ConfigService): Boolean {
        return service.supportsLike && this.canLike
    }

    /**
     * Unliking first requires everything canLike requires.
     */
    fun canUnlike(service: ConfigService): Boolean {
        return this.canLike(service) && service.supportsUnlike && this.canUnlike
    }

    /**
     * Whether the viewer has liked this item.
     * @return true if they have liked it
     */
    var isLiked: Boolean
        get() {
            val account = FlipboardManager.instance.user.findAccount(socialServiceName())
            return account != null && this.commentary.isLikedBy(account)
        }
        set(liked) {
            val account = FlipboardManager.instance.user.findAccount(socialServiceName())
            if (account != null && this.commentary.updateLiked(liked, account)) {
                FlipboardManager.instance.postOnMainThread { notifyCommentaryChanged() }
            }
        }

    /**
     * Besides both share flags, the service needs at least one share button title key.
     */
    fun canShare(service: ConfigService): Boolean {
        return this.canShare && service.canShare && (service.primaryShareButtonTitleKey != null || service.secondaryShareButtonTitleKey != null)
    }

    val socialId: String?
        get() {
            if (flipboardSocialId != null) {
                return flipboardSocialId
            }

            return id
        }

    /**
     * Selects which of this FeedItem's images would be optimal as a teaser image.
     * Sections use their tile image, videos a valid poster image and albums the first valid
     * image of their items. Otherwise prefers the inline image, then the album art image, then
     * the image, taking the first one that is valid.
     * @return The preferred teaser image or null if there is no valid image.
     */
    fun getAvailableImage() : Image? {
        if (isSection) {
            return section?.tileImage
        } else if (isVideo && posterImage?.isValid() == true) {
            return posterImage
        } else if (isAlbum) {
            val albumSubItemImage = items?.asSequence()?.map { it.getAvailableImage() }?.firstOrNull { it?.isValid() == true }
            if (albumSubItemImage != null) {
                return albumSubItemImage
            }
        }

        val candidates = arrayOf(inlineImage, albumArtImage, image)

        for (candidate in candidates) {
            if (candidate != null && candidate.isValid()) {
                return candidate
            }
        }

        return null

    }

    /**
     * When the "animate_gifs" preference is on (its default is SettingsFragment.hasLargeHeap), the
     * MIME type is guessed from the large URL's extension. If that type contains "gif"
     * (case-sensitive), the large URL is returned whatever the size limits. For example, a ".gif"
     * large URL wins even for getBestUrl(200, 200). Otherwise getBestFitUrl decides.
     */
    fun getBestUrl(maxWidth: Int, maxHeight: Int): String? {
        val image = getAvailableImage() ?: return null
        var url: String? = null

        val candidate = image.largeURL
        if (candidate != null) {
            val shouldAnimate = FlipboardManager.instance.sharedPreferences.getBoolean("animate_gifs", SettingsFragment.hasLargeHeap)
            val check = if (shouldAnimate) HttpUtil.getMimeType(null as File?, HttpUtil.getExtension(candidate)) else null
            val isAnimatedGif = check?.contains("gif", ignoreCase = false)?: false
            if (isAnimatedGif) {
                url = candidate
            }
        }

        return url ?: image.getBestFitUrl(maxWidth, maxHeight)
    }

    /**
     * Counts this item's image and each inline image item's image when noCrop() is false. Items
     * without an image add nothing.
     */
    val imageCount: Int
        get() {
            var total = 0

            if (getAvailableImage()?.noCrop() == false) {
                total++
            }

            val nonCrop = inlineItems?.count { it.isImage && it.getAvailableImage()?.noCrop() == false } ?: 0

            return total + nonCrop
        }

    /**
     * Tries medium URLs across all three images before any large URL, then small. If inlineImage
     * has only a largeURL and image has a mediumURL, image.mediumURL wins.
     */
    val imageUrl: String?
        get() {
            if (isVideo && posterImage != null) {
                return posterImage!!.getImage()
            }
            if (isAlbum) {
                items?.mapNotNull { it.imageUrl }?.firstOrNull()?.let { return it }
            }
            return inlineImage?.mediumURL ?: albumArtImage?.mediumURL ?: image?.mediumURL
                    ?: inlineImage?.largeURL ?: albumArtImage?.largeURL ?: image?.largeURL
                    ?: inlineImage?.smallURL ?: albumArtImage?.smallURL ?: image?.smallURL
        }

    // return the croppable images of this item and its inline image items
    fun getCroppableImages(maxNum: Int): List<Image> {
        val allFeedItems = listOf(this) + (inlineItems?.filter { it.isImage } ?: emptyList())

        val allImages = ArrayList<Image>()
        for (fi in allFeedItems) {
            fi.getAvailableImage()?.let {
                allImages.add(it)
            }
        }

        val nonCropImages = allImages.filter { !it.noCrop() }

        return nonCropImages.take(maxNum)
    }

    fun canShareUrl(): Boolean {
        return this.canShareLink && sourceURL?.isNotEmpty() ?: false
    }

    fun getContentConfigService(): ConfigService? = this.contentService?.let {
        FlipboardManager.instance.getConfigService(it)
    }

    /**
     * Screen pixels are scaled by deviceWidth and deviceHeight, then divided by density. A
     * 1080x1920 screen at density 3 with factors of 1 gives 360x640. A 720x1280 image passes the
     * size check, and its ratio 0.5625 matches 360/640 exactly. Items with nsfw above 0 never
     * qualify.
     */
    fun canShowFullBleedImage(deviceWidth: Float, deviceHeight: Float): Boolean {
        val image = getAvailableImage() ?: return false
        if (this.nsfw > 0) {
            return false
        }

        val density = FlipboardManager.instance.resources.displayMetrics.density
        val displayWidth = ScreenUtil.getScreenWidth() * deviceWidth / density
        val displayHeight = ScreenUtil.getScreenHeight() * deviceHeight / density

        if ((image.original_width < displayWidth) || (image.original_height < displayHeight)) {
            return false
        }

        if (!image.canShowFullBleed()) {
            return false
        }


        val deltaImageRatio = image.aspectRatio() - (displayWidth / displayHeight)
        return Math.abs(deltaImageRatio) < ConfigSettings.instance.ImageMaxFullBleedRatioDifference
    }

    fun canShowOnCover(): Boolean {
        return inlineImage?.canShowOnCover() == true
                || albumArtImage?.canShowOnCover() == true
                || image?.canShowOnCover() == true
    }

    /**
     * Both original dimensions are 0 when there is no available image.
     */
    val originalWidth: Int
        get() {
            val image = getAvailableImage()
            return image?.original_width ?: 0
        }

    val originalHeight: Int
        get() {
            val image = getAvailableImage()
            return image?.original_height ?: 0
        }

    val flintAd: Ad?
        get() = adHolder?.ad

    fun getAdHolder(): AdManager2.AdHolder? {
        return adHolder
    }

    fun setAdHolder(adHolder: AdManager2.AdHolder?) {
        this.adHolder = adHolder
    }

    /**
     * The item's own metricValues take precedence over those of the attached ad.
     */
    fun getAdMetricValues(): AdMetricValues? {
        return this.metricValues ?: this.flintAd?.metric_values
    }

    val isBriefingTopicCard: Boolean
        get() = isType("topic_card")

    val articleUrl: String?
        get() = article?.url

    val articlePartnerID: String?
        get() = article?.partnerID ?: partnerID

    fun getLargestUrl(): String? = getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)

    /**
     * Needs a non-blank sourceDomain and a non-null MuteImmuneDomainList that lacks the domain. A
     * null list makes every item unmutable.
     */
    val canMute: Boolean
        get() = !sourceDomain.isNullOrBlank() && ConfigSettings.instance.MuteImmuneDomainList?.contains(sourceDomain)?.not() ?: false

    /**
     * Starts from the first reason link's remoteid, or sectionID when there is none. For the
     * cover-stories section it switches to the author link remoteid of the primary item, or of
     * this item when only this one has section links, and only when that remoteid is non-empty.
     */
    val sectionIdToReportWhenFlagged: String?
        get() {
            var sectionId = reason?.sectionLinks?.firstOrNull()?.takeIf { it.remoteid != null }
                ?.remoteid ?: sectionID
            if ("auth/flipboard/coverstories" == sectionId) {
                var primaryItem = getPrimaryItem()
                if (primaryItem.sectionLinks.isNullOrEmpty() && !sectionLinks.isNullOrEmpty()) {
                    primaryItem = this
                }

                primaryItem.authorSectionLink?.let {
                    if (!it.remoteid.isNullOrEmpty()) {
                        sectionId = it.remoteid
                    }
                }
            }

            return sectionId
        }

    /**
     * Premium when the parent group's detail link or this item's author link has a remoteid that
     * FeedItemUtil.isPremiumSectionId accepts.
     */
    val isPremium: Boolean
        get() = parentGroup?.detailSectionLink?.takeIf { it.remoteid?.let { FeedItemUtil.isPremiumSectionId(it) } == true } != null
                ||
                authorSectionLink?.takeIf { it.remoteid?.let { FeedItemUtil.isPremiumSectionId(it) } == true } != null

    /*****************************
     * Ads
     *
     */
    fun getFacebookNativeAd(): NativeAd? {
        return facebookNativeAd
    }

    fun setFacebookNativeAd(facebookNativeAd: NativeAd?) {
        this.facebookNativeAd = facebookNativeAd
    }

    fun getDfpUnifiedNativeAd(): UnifiedNativeAd? {
        return dfpUnifiedNativeAd
    }

    fun setDfpUnifiedNativeAd(dfpUnifiedNativeAd: UnifiedNativeAd?) {
        this.dfpUnifiedNativeAd = dfpUnifiedNativeAd
    }

    fun getDfpMediaContent(): MediaContent? = dfpUnifiedNativeAd?.mediaContent

    fun getDfpNativeCustomTemplateAd(): NativeCustomTemplateAd? {
        return dfpNativeCustomTemplateAd
    }

    fun setDfpNativeCustomTemplateAd(dfpNativeCustomTemplateAd: NativeCustomTemplateAd?) {
        this.dfpNativeCustomTemplateAd = dfpNativeCustomTemplateAd
    }

    fun isDfpRedirect(): Boolean {
        return isType("dfp-redirect")
    }

    /**
     * Needs both the "native-adx" type and an attached custom template ad.
     */
    fun isDfpCustomTemplateAd(): Boolean = isNativeAdx && dfpNativeCustomTemplateAd != null

    fun setHideAvatar(hideAvatar: Boolean) {
        this.hideAvatar = hideAvatar
    }

    fun getHideAvatar(): Boolean {
        return hideAvatar
    }

    fun isAMP(): Boolean {
        return !TextUtils.isEmpty(sourceAMPURL)
    }

    /**
     * @return true if the item is an activity item
     */
    fun isActivityItem(): Boolean {
        return isType("activity")
    }

    /**
     * Needs the storyboard feature enabled and "carousel" as the group's preferred layout style.
     */
    fun isStoryBoard(): Boolean  = FlipboardManager.instance.isStoryboardEnabled() && "carousel" == groupRenderHints?.preferredLayoutStyle

    fun getIdString(): String? {
        return id?.toString()
    }

    /**
     * Duplicates are allowed, and each one receives its own notification. removeObserver drops
     * every reference to the observer.
     */
    fun addObserver(observer: CommentaryChangedObserver): Boolean {
        return commentaryChangedObservers.add(WeakReference(observer))
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        val referencesForObserver = commentaryChangedObservers.filter { it.get() === observer }
        for (reference in referencesForObserver) {
            commentaryChangedObservers.remove(reference)
        }
    }

    /**
     * Iterates over a copy, so removing cleared references during the loop is allowed. Every
     * caller in this class invokes it from a runnable posted with postOnMainThread.
     */
    private fun notifyCommentaryChanged() {
        for (observerReference in commentaryChangedObservers.toList()) {
            val observer = observerReference.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(observerReference)
            }
        }
    }

    /**
     * Checks this item's commentary, then recurses into non-null crossPosts. A null crossPosts
     * list gives false.
     */
    fun hasAnyActivity(): Boolean {
        if (this.commentary.anyActivity()) {
            return true
        } else if (crossPosts == null) {
            return false
        }

        return crossPosts!!.filterNotNull().any { it.hasAnyActivity() }
    }

    /** What kind of group a group item is ("likes" for a profile's liked items …), as the server sends it. */
    var groupType: String? = null

    /** The HTML/JS creative of an MRAID ad item. */
    var script: String? = null
    /** The language the item is written in (an ISO code), and the short clip of a video item, as the server sends them. */
    var language: String? = null
    var videoClipURL: String? = null
    /** How many items an album holds in all (it may send fewer). */
    var totalCount: Int = 0
    /** The video of a video ad item, as the server sends it. */
    var videoInfo: Ad.VideoInfo? = null
    /** The price of a product item, as the server sends it. */
    var itemPrice: String? = null
    /** The call-to-action label of a video ad item, as the server sends it. */
    var cta_text: String? = null
    /** The call to action, caption colours of a video ad item, as the server sends them. */
    var callToActionText: String? = null
    var textColor: String? = null
    var backgroundColor: String? = null
    /** A native ad's second line, and the URL of its AdChoices icon, as the server sends them. */
    var subtitle: String? = null
    var adChoicesImage: String? = null
    /** How many follow a section link item's section (a follow suggestion), as the server sends it. */
    var followers: Int? = null

    /**
     * Called with the changed item on each observer that is still alive.
     */
    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    companion object {
        const val CONTENT_QUALITY_HIGH = "high"
        /**
         * How many leading characters of an excerpt have their newlines and tabs turned into
         * spaces.
         */
        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80

        // Replaces newlines and tabs with spaces within the first CHARACTER_LENGTH_TO_STRIP_NEWLINES characters
        private fun stripInitialIndentsAndNewlines(initialText: String): String {
            var text = initialText
            var textSuffix: String? = null
            if (text.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                textSuffix = text.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, text.length)
                text = text.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
            }
            text = text.replace("\r\n", " ").replace("\n", " ").replace("\t", " ")
            return if (textSuffix != null) {
                text + textSuffix
            } else text
        }
    }
}
