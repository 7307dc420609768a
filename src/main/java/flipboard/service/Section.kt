package flipboard.service

import app.json.JsonParser
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import lib.toolbox.Broadcaster
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.NglFeedConfig
import flipboard.model.SearchResultItem
import flipboard.model.ValidSectionLink
import io.reactivex.subjects.PublishSubject
import lib.toolbox.events.EventHub

/**
 * A section (a feed: a magazine, topic, profile, source …). What it is, is kept in its [tocSection]
 * descriptor; what the server said about its feed, in [meta].
 */
class Section(val tocSection: TocSection) : Broadcaster<Section, Section.SectionMessage, Any?>() {

    constructor(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) :
        this(TocSection(remoteId, title).also {
            it.feedType = feedType
            it.service = service
            it.imageURL = imageUrl
            it._private = isPrivate
        })

    constructor(link: FeedSectionLink) :
        this(TocSection(link.remoteid, link.title).also {
            it.feedType = link.feedType
            it.service = link.service
            it.description = link.description
            it.image = link.image
            it.imageURL = link.imageURL
            it.userid = link.userID
            it._private = link._private
        })

    constructor(item: ContentDrawerListItemSection) :
        this(TocSection(item.remoteid?.toString(), item.title).also {
            it.feedType = item.feedType
            it.service = item.service
            it.description = item.description
            it.imageURL = item.imageURL
            it._private = item._private
        })

    constructor(item: SearchResultItem) :
        this(TocSection(item.remoteid, item.title).also {
            it.feedType = item.feedType
            it.service = item.service
            it.imageURL = item.imageURL
        })

    constructor(section: FirstRunSection, title: String?) :
        this(TocSection(section.remoteid, title).also {
            it.feedType = section.feedType
            it.service = section.service
            it.description = section.description
            it.imageURL = section.imageURL
        })

    var meta: Meta = Meta()

    val remoteId: String
        get() = tocSection.remoteid.orEmpty()

    var title: String?
        get() = tocSection.title
        set(value) {
            tocSection.title = value
        }

    /** The title to show: the section's title, else its author's name. */
    val displayTitle: String?
        get() = title?.takeIf { it.isNotBlank() } ?: meta.authorDisplayName

    val feedType: String?
        get() = tocSection.feedType

    val service: String?
        get() = tocSection.service

    val description: String?
        get() = tocSection.description

    val imageUrl: String?
        get() = tocSection.imageURL ?: tocSection.image?.getLargestAvailableUrl()

    val userId: String?
        get() = tocSection.userid

    val boardId: String?
        get() = tocSection.boardId

    val isPrivateSection: Boolean
        get() = tocSection._private

    val isMagazine: Boolean
        get() = feedType == FEED_TYPE_MAGAZINE

    val isProfile: Boolean
        get() = feedType == FEED_TYPE_PROFILE

    val isFlipboardProfile: Boolean
        get() = isProfile && service == "flipboard"

    val isTopicFeed: Boolean
        get() = feedType == FEED_TYPE_TOPIC

    val isBundle: Boolean
        get() = feedType == FEED_TYPE_BUNDLE

    val isBoard: Boolean
        get() = boardId != null

    val isCoverStories: Boolean
        get() = remoteId == COVER_STORIES_REMOTE_ID

    fun isSameRemoteId(otherRemoteId: String?): Boolean = remoteId == otherRemoteId

    /** Place of the section in the user's list (the "pos" column of the sections table). */
    var position: Int = 0

    /** Row id of the section in the sections table; -1 while it is not stored. */
    var sectionIndex: Long = -1

    /** Key under which the section is kept in the favourites. */
    var favoriteKey: String? = null

    /** False while its service's account is missing (a private section of a service the user left). */
    var isEnabled: Boolean = true

    /** True once the section has been set up from the stored table of contents. */
    var isBootstrapped: Boolean = false

    /** True for the sections picked in the first launch, whose feeds are fetched right away. */
    var isEligibleForRightAway: Boolean = false

    /** True while the section's feed is being fetched; observers get [SectionMessage.IN_PROGRESS] with the new value. */
    @Volatile
    var isInProgress: Boolean = false
        set(value) {
            field = value
            notifyObservers(SectionMessage.IN_PROGRESS, value)
        }

    /** The server's key for the next page of the feed; null when there is none. */
    var pageKey: String? = null

    /** Set when the server says the feed has no more pages to load. */
    var neverLoadMore: Boolean = false

    /** When the feed was last fetched (ms), 0 if never. */
    var lastUpdateTime: Long = 0

    /** The progress of the section's fetches ([SectionRefresher]), as they happen. */
    val itemEventBus = EventHub<FetchEvent>()

    fun hasItems(): Boolean = items.isNotEmpty()

    /** True once the whole feed is loaded. */
    fun isEOF(): Boolean = neverLoadMore || (lastUpdateTime > 0 && pageKey == null)

    fun canFetchMore(): Boolean = !isInProgress && !isEOF()

    /** True for sections kept out of the saved table of contents (home, favourites loaded from the server). */
    var isIgnored: Boolean = false

    /** The items of the section's feed that have been loaded, and the groups the server sends beside them. */
    var items: List<flipboard.model.FeedItem> = emptyList()
    var sidebarGroups: List<flipboard.model.SidebarGroup> = emptyList()
        private set

    fun ignoreFlag(ignore: Boolean) {
        isIgnored = ignore
    }

    /** Whether the section's screen refreshes it when opened, even when it has items. */
    var forceRefresh: Boolean = false
        private set

    fun setForceRefresh(force: Boolean) {
        forceRefresh = force
    }

    /** The service whose account the section's content comes from. */
    val contentService2: String
        get() = service ?: "flipboard"

    val sectionId: String
        get() = remoteId

    val isTopic: Boolean
        get() = isTopicFeed

    val isPrivate: Boolean
        get() = isPrivateSection

    val isFollowing: Boolean
        get() = tocSection.isFollowingAuthor

    val partnerId2: String?
        get() = meta.partnerId

    val totalCount: Int
        get() = meta.totalCount

    val adType: String?
        get() = meta.adType

    fun matchesRemoteId(otherRemoteId: String?): Boolean = isSameRemoteId(otherRemoteId) || favoriteKey == otherRemoteId

    fun isSameRemoteId(other: Section): Boolean = isSameRemoteId(other.remoteId)

    /** The descriptor to send to the server when the user's list changes. */
    fun getTocSectionForUpdate(): TocSection = tocSection

    /** Takes the title and image from the section's meta when the descriptor has none. */
    fun ensureTocItem() {
        val metaTitle = meta.title ?: meta.authorDisplayName // the server's title (Cover Stories has none of its own)
        if (tocSection.title.isNullOrEmpty() && !metaTitle.isNullOrEmpty()) {
            tocSection.title = metaTitle
            flipboard.model.sectionTitleBus.post(tocSection)
        }
        if (tocSection.feedType == null) tocSection.feedType = meta.feedType // SectionActivity fetches first when it has none
        if (tocSection.userid == null && isProfile) tocSection.userid = meta.profileSectionLink?.userID // a profile opened by its id alone (follow, followers)
    }

    /** A dynamic section's feed query: the section id with the query a flipboard://showsection link gave it. */
    var query: String? = null

    /** When the feed was last fetched (ms); 0 makes the next open fetch it anew. */
    var lastUpdateTime2: Long = 0

    override fun toString(): String = "Section[$remoteId: $title]"

    /** The section has nothing to show and isn't being fetched: it should be fetched even if fetched lately. */
    fun needsUpdate(): Boolean = !hasItems() && !isInProgress

    /** The item whose image (or else text) the section's tile shows: the first with an image, else the first. */
    val tocItem: flipboard.model.FeedItem?
        get() = items.firstOrNull { it.getAvailableImage() != null } ?: items.firstOrNull()

    /** The section's current items, one by one. */
    val itemsObservable: io.reactivex.Observable<flipboard.model.FeedItem>
        get() = io.reactivex.Observable.fromIterable(items)
    /** The loaded items; when none are, the ones last kept in the section's row ([FlipboardManager.saveSectionItems]). */
    fun ensureLoaded(): List<flipboard.model.FeedItem> {
        if (items.isEmpty() && sectionIndex >= 0) {
            FlipboardManager.instance.runDbTask("sections", object : DbTask() {
                override fun run() {
                    query("SELECT items FROM sections WHERE id = ?", sectionIndex.toString())
                    if (cursor.moveToFirst()) {
                        app.json.JsonParser.fromBytes(getBlob("items"), Array<flipboard.model.FeedItem>::class.java)?.let { items = it.toList() }
                    }
                }
            })
        }
        return items
    }

    /** True when the user hid [item] or muted its author or site: readers of the section leave it out (the callers' name). */
    fun isItemHidden(item: flipboard.model.FeedItem): Boolean = FlipboardManager.instance.user.shouldHideItem(item, true)
    /** Set when the section was opened from an ad: the ad, the section it was shown in, and its metric URLs. */
    var adId: String? = null
    var sourceSectionId: String? = null
    var adMetricValues: AdMetricValues? = null

    /** Extra values the opener attached (sent along with the section's usage events). */
    var metadata: Map<String, Any>? = null

    /** The next-generation feed layout the server asked for, if any. */
    val nglFeedConfig: NglFeedConfig?
        get() = meta.nglFeedConfig

    /** Content of another service (twitter …), not a Flipboard feed. */
    val isExternal: Boolean
        get() = service != null && service != "flipboard"

    /** The item density the user chose over the server's ("item_density_override" in usage). */
    val prominenceOverrideType: String?
        get() = FlipboardManager.instance.user.state?.state?.data?.prominenceOverrideType

    fun findItem(id: String?): FeedItem? = if (id == null) null else items.firstOrNull { it.id == id }

    /** Changes to the section the screen showing it reacts to (an invite to contribute to it). */
    sealed class InviteEvent {
        class InviteReceived(val invite: Invite) : InviteEvent()
    }

    val sectionChangedObservable: PublishSubject<InviteEvent> = PublishSubject.create()
    /** True for the user's daily ("today") feed, which the server keeps. */
    val isDynamicToday: Boolean
        get() = tocSection.todayFeed

    /** The name of the section's author, as the server's meta gives it. */
    val authorName: String?
        get() = meta.authorDisplayName

    /** Set on a board just created from a topic, until its topics have been personalised (BoardTopicSheet). */
    var isHidden: Boolean = false

    /** A board that has no root topic: a plain collection of sections rather than a personalisable smart magazine. */
    val isBoardWithoutRoot: Boolean
        get() = isBoard && tocSection.rootTopic == null
    /** Changes to a section as a whole, posted on [sectionEventsBus]. */
    sealed class SectionChange(val section: Section) {
        class ContributorsLoaded(section: Section) : SectionChange(section)
        class MetaModified(section: Section) : SectionChange(section)
    }

    /** The groups the server sent beside the feed: now, then again after each fetch. */
    fun getSidebarGroupsObservable(): io.reactivex.Observable<List<flipboard.model.SidebarGroup>> =
        itemEventBus.events().filter { it is FetchEvent.FetchEnded }.map { sidebarGroups }.startWith(sidebarGroups)

    /** The first metric of [type] (follower, articles …) among the sidebar groups', as they come. */
    fun getMetricsByType(type: String): io.reactivex.Observable<flipboard.toolbox.rx.Optional<flipboard.model.Metric>> =
        getSidebarGroupsObservable().map { groups -> flipboard.toolbox.rx.Optional(groups.flatMap { it.metrics.orEmpty() }.firstOrNull { it.type == type }) }

    /** Not private: anyone may see it. */
    val isPublicMagazine: Boolean
        get() = !isPrivateSection

    /** Tells [sectionEventsBus] the magazine's people are known (they come with the meta): fetches the section first if need be. */
    fun loadContributors() {
        if (lastUpdateTime > 0) {
            sectionEventsBus.post(SectionChange.ContributorsLoaded(this))
        } else {
            itemEventBus.events().filter { it is FetchEvent.MetadataProcessed }.take(1).subscribe { sectionEventsBus.post(SectionChange.ContributorsLoaded(this)) }
            SectionRefresher.refresh(this)
        }
    }

    /** A section whose parts (subsections) can be chosen from its header. */
    val isNavigable: Boolean
        get() = !tocSection.subsections.isNullOrEmpty()

    /** Nothing to choose from the header's title. */
    val isDropDownDisabled: Boolean
        get() = !isNavigable

    /** It has a link anyone may open: not private, nor a feed of the user's own (cover stories, notifications). */
    val isShareable: Boolean
        get() = !isPrivateSection && !isCoverStories && remoteId != groupNotificationsRemoteId

    /** Flipping the section into a magazine needs a link to it. */
    val isFlipIntoDisabled: Boolean
        get() = !isShareable

    /** The signed-in user's own profile. */
    val isOwnProfile: Boolean
        get() = isProfile && isOwnUserId(userId)

    /** Another user's profile may be reported: [reportTarget] is that user. */
    val isReportable: Boolean
        get() = isProfile && !isOwnProfile
    val reportTarget: String?
        get() = if (isReportable) userId else null

    /** [user] may post into the section: a magazine they own or contribute to, or a community group (non-members are asked to join first). */
    fun canCompose(user: UserSession): Boolean = isMagazine && (isUserOwner(user) || isContributor(user) || isCommunity)

    /** Whether [user] may follow the section: not their own profile, nor a feed every user has. */
    fun canAddToFlipboard(user: UserSession): Boolean =
        !isCoverStories && remoteId != groupNotificationsRemoteId && !(isProfile && userId != null && userId == user.uid)
    /** A section known only by its remote id (an account's, from Samsung's news stream). */
    constructor(remoteId: String?) : this(TocSection(remoteId, null))
    /** A magazine's section that names the magazine it shows ([Meta.magazineTarget]). */
    val isMagazineTarget: Boolean
        get() = meta.magazineTarget != null

    /** The name the section's usage events give its kind. */
    val usageType: String
        get() = feedType ?: "section"

    /** The name of the user whose profile or magazine this is. */
    val userName: String?
        get() = meta.authorUsername ?: meta.authorDisplayName

    /** The groups a fetch of the feed brought ([SectionRefresher]). */
    fun updateSidebarGroups(groups: List<flipboard.model.SidebarGroup>) {
        sidebarGroups = groups
    }

    /** Fetches the user's magazines again, so that the magazine this section targets is up to date. */
    fun refreshMagazine() = FlipboardManager.instance.user.fetchMagazines()

    /** Whether [user] may add items to this magazine: it is theirs or they contribute to it. */
    fun isContributor(user: UserSession): Boolean = isMagazine && (userId == user.uid || user.isContributorSection(this))

    /** The item the section's feed marks as its cover. */
    val coverItem: FeedItem?
        get() = items.firstOrNull { it.isSectionCover }

    /** A magazine's contributors (not its owner), as the server's meta lists them. */
    val contributors: List<flipboard.model.Commentary>
        get() = meta.contributors.orEmpty().map { link ->
            flipboard.model.Commentary().apply {
                type = "contributor"
                userid = link.userID
                authorDisplayName = link.title
                authorUsername = link.username
                authorImage = link.imageURL?.let { Image(originalURL = it) }
                sectionLinks = listOf(link)
            }
        }

    /** [user] may invite and remove the magazine's contributors: its owner, or a contributor when the owner lets them. */
    fun canManageContributors(user: UserSession): Boolean =
        user.isOwnMagazine(this) || (meta.magazineContributorsCanInviteOthers && user.isContributorSection(this))

    /** Removes [contributor] from the magazine at the server, and here once the server has. */
    fun removeContributor(contributor: flipboard.model.Commentary, callback: FlapClient.Callback<Map<String, Any>>) {
        FlipboardManager.instance.flapClient.removeContributor(meta.magazineTarget, contributor.userid, object : FlapClient.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                meta.contributors = meta.contributors?.filter { it.userID != contributor.userid }
                callback.onSuccess(result)
            }

            override fun onError(message: String) = callback.onError(message)
        })
    }

    /** A section made for one shared link ("singleurl" in its id): its feed is that item, with nothing more to load. */
    val isStandalone: Boolean
        get() = remoteId.contains("singleurl")

    /** The user's home feed, which never ends: its pages are laid out a few at a time as the user flips on. */
    val isActivityPaged: Boolean
        get() = isCoverStories

    /** The loaded items replayed as a fetch (started, each item, ended), for a screen that shows them without fetching. */
    fun getExistingItems(): io.reactivex.Observable<FetchEvent> = io.reactivex.Observable.fromIterable(
        listOf<FetchEvent>(FetchEvent.FetchStarted(false)) + ensureLoaded().map { FetchEvent.ItemEmitted(false, it) } + FetchEvent.FetchEnded(false))

    /** The user of this profile is blocked (their items are hidden, as a muted author's). */
    val isUserBlocked: Boolean
        get() = userId?.let { FlipboardManager.instance.user.isAuthorMuted(it) } == true

    /** How many items the user wants on a page of this section ([flipboard.activities.SettingsDensityActivity]). */
    val itemDensity: String
        get() = FlipboardManager.instance.sharedPreferences.getString("item_density_$remoteId", null) ?: "normal"

    /** A refresh brought nothing new. */
    class UpToDate(section: Section) : SectionChange(section)

    fun isOwnUserId(userId: String?): Boolean = userId != null && userId == FlipboardManager.instance.user.uid
    /** The user's own personalised feed (Cover Stories), which the show-less sheet tunes. */
    val isSpecialFeed: Boolean
        get() = isCoverStories

    /** A community group magazine, which readers can join. */
    val isCommunity: Boolean
        get() = meta.joinTarget != null

    /** [user] made this magazine. */
    fun isUserOwner(user: UserSession): Boolean = isMagazine && (meta.author?.userID ?: userId)?.let { it == user.uid } == true

    /** Items opened from this section that its feed doesn't hold (yet): kept so that the item screen finds them. */
    fun addSeenItems(seen: List<FeedItem>) {
        items = items + seen.filter { findItem(it.id) == null }
    }
    /** The item of [type] after (before, for [previous]) [item] in the feed, the items of groups counted one by one. */
    private fun findItemOfType(item: FeedItem, type: String, previous: Boolean): FeedItem? {
        val all = items.flatMap { it.items ?: listOf(it) }
        val index = all.indexOfFirst { it.id == item.id }
        if (index < 0) return null
        val others = if (previous) all.subList(0, index).asReversed() else all.subList(index + 1, all.size)
        return others.firstOrNull { it.isType(type) }
    }

    fun findNextItemOfType(item: FeedItem, type: String): FeedItem? = findItemOfType(item, type, false)

    fun findPreviousItemOfType(item: FeedItem, type: String): FeedItem? = findItemOfType(item, type, true)
    /** The feed has items, but the user hid them all (hidden items, muted authors or sites). */
    fun hasUnpickedItems(): Boolean = items.isNotEmpty() && items.all { isItemHidden(it) }

    /** What the server says to show while the feed is empty. */
    fun getNoItemsText2(): String? = meta.noItemsText
    /** What the server says about a section's feed along with its items. */
    class Meta {
        var authorDisplayName: String? = null
        var authorUsername: String? = null
        var authorDescription: String? = null
        var profileSectionLink: FeedSectionLink? = null
        var magazineTarget: String? = null
        var magazineContributorsCanInviteOthers: Boolean = false
        var rootTopic: TopicInfo? = null
        var dynamicFeed: Boolean = false
        var numbered: Boolean = false
        var noAccess: Boolean = false
        var isMember: Boolean = false
        var partnerId: String? = null
        var totalCount: Int = 0
        var adType: String? = null
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var mastHeadAvatarLight: Image? = null
        /** The cover image of a briefing section, shown on its tile while it has no items of its own. */
        var briefingSectionImageUrl: String? = null
        var nglFeedConfig: NglFeedConfig? = null
        var contributors: List<FeedSectionLink>? = null

        var author: FeedSectionLink? = null
        var joinTarget: String? = null
        /** Why the feed shows what it shows ("Because you follow …"). */
        var reason: flipboard.model.Note? = null
        var adHints: flipboard.model.AdHints? = null
        /** Where the section's shop takes the user to pay, if it has one. */
        var ecommerceCheckoutURL: String? = null
        /** The section's title, for a section first known by its id only. */
        var title: String? = null
        /** The feed's type: what a section opened by its id only (a link without feedType) learns it is. */
        var feedType: String? = null
        var noItemsText: String? = null

        /** Set when the meta changed locally and must be saved again. */
        @Transient
        var modified: Boolean = false
    }

    /** What a section tells its observers ([addObserver]): the fetch started or ended (data: Boolean), or failed (data: the exception). */
    enum class SectionMessage { IN_PROGRESS, EXCEPTION }

    /** The steps of a fetch of the feed, posted on [itemEventBus]; [isLoadMore] for a next page. */
    sealed class FetchEvent(val isLoadMore: Boolean) {
        /** A fresh fetch was asked for: the shown items will be replaced. */
        class FetchReset : FetchEvent(false)
        class FetchStarted(isLoadMore: Boolean) : FetchEvent(isLoadMore)
        class MetadataProcessed(isLoadMore: Boolean) : FetchEvent(isLoadMore)
        class ItemEmitted(isLoadMore: Boolean, val item: flipboard.model.FeedItem) : FetchEvent(isLoadMore)
        class FetchEnded(isLoadMore: Boolean) : FetchEvent(isLoadMore)
        class FetchError(isLoadMore: Boolean, val error: Throwable) : FetchEvent(isLoadMore)
        /** A fetch ended with the feed empty. */
        class FetchIdle(isLoadMore: Boolean) : FetchEvent(isLoadMore)
    }

    companion object {
        const val FEED_TYPE_MAGAZINE = "magazine"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_BUNDLE = "bundle"
        const val COVER_STORIES_REMOTE_ID = "auth/flipboard/coverstories"

        /** The user's notifications feed. */
        @JvmField
        var groupNotificationsRemoteId = "auth/flipboard/notifications"

        @JvmField
        val sectionEventsBus = EventHub<SectionChange>()

        /** A section for [link], the user's own one when they have it. */
        @JvmStatic
        fun fromLink(link: ValidSectionLink): Section =
            FlipboardManager.instance.user.getSection(link.remoteId)
                ?: Section(link.remoteId, link.feedType, link.title, link.service, link.image?.largestAvailableUrl, link.isPrivate)
                    .also { FlipboardManager.instance.user.addPendingSection(it) } // SectionActivity finds it by id, as the other launchers' sections

        /** The section stored in the current row of the sections table, or null if its descriptor can't be read. */
        @JvmStatic
        fun fromDescriptor(task: DbTask): Section? {
            val toc = JsonParser.fromBytes(task.getBlob("descriptor"), TocSection::class.java) ?: return null
            return Section(toc).apply {
                position = task.getLong("pos").toInt()
                sectionIndex = task.getLong("id")
                JsonParser.fromBytes(task.getBlob("metaData"), Meta::class.java)?.let { meta = it }
                isBootstrapped = true
            }
        }
        @JvmStatic
        fun sameRemoteId(remoteId: String?, otherRemoteId: String?): Boolean = remoteId != null && remoteId == otherRemoteId
    }
}
