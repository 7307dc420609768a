/*
 * Turns a section's stream of fetched feed items into an ordered list of pages (groups) for
 * display, and places native ads, full-page ads, a cover page and topic or magazine follow cards
 * among those pages. Each item starts in ungroupedItems, and refillGroups later moves it into a
 * Group. The groups setter is the single point where page changes take effect: it recomputes
 * groupedItems, clamps currentPage, posts notifyChanged to the main thread and re-checks whether
 * ads need initialising. restoreState must run first, because it subscribes to the section's fetch
 * events, which then drive addUngroupedItem, placeAd, refillGroups and placeFullPageAd. Paging
 * callbacks (setCurrentPage, onLandedOnPage) request more items and retry ad placement, and
 * destroy releases the subscriptions and ad web views. Most mutating methods synchronize on the
 * Paginator instance.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.json.JsonSerializationWrapper
import core.res.R
import core.usage.UsageHelper
import app.util.observeOnMain
import app.util.rx.ObserverAdapter
import app.util.applySchedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import flipboard.activities.BaseActivity
import flipboard.app.PrivacyHelper
import flipboard.app.flip.FlipEvents
import flipboard.gui.ToastHelper
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.board.destroyAdWebView
import flipboard.gui.board.isBrandSafetySupportedAdtype
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager2
import flipboard.service.AdManager2.AdHolder
import flipboard.service.ConfigSettings
import flipboard.service.FeedItemFilter
import flipboard.service.FetchIdleReporter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafetyTagger
import flipboard.util.CrashReporter
import flipboard.util.HappyUserTracker
import flipboard.util.ListDiffer
import flipboard.util.bindTo
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.Locale
import kotlin.math.max
import kotlin.reflect.KProperty

/**
 * Lays out the items of a [Section] as pages ([Group]s) and places ads and follow cards between them.
 */
class Paginator(
    private val section: Section,
    private val notifyChanged: (List<Group>) -> Unit,
    /** Skip section-cover items when adding ungrouped items. */
    private val skipSectionCovers: Boolean,
    private val getActivity: () -> BaseActivity?,
    private val favoriteEnabled: Boolean,
    private val similarArticleHandler: SimilarArticles,
    private val usageTracker: SectionTracker,
    private val originalNavFrom: String
) {
    /**
     * Ad received from adManager that is waiting for a slot. placeAd clears it once the ad is
     * placed or dropped, and onAdReceived overwrites it whether or not it was placed.
     */
    private var pendingAd: AdHolder? = null
    /**
     * Index of the page the user is on. The groups setter keeps it within 0..groups.size-1, or at
     * 0 when there are no groups.
     */
    private var currentPage: Int = 0

    /**
     * Subscription to the section fetch events created in restoreState. The two fields below hold
     * the consent-bus subscription and the latest sidebar-groups subscription, and destroy
     * disposes all three.
     */
    private var cacheDisposable: Disposable? = null
    private var consentDisposable: Disposable? = null
    /**
     * Reassigned by both insertTopicCard and insertMagazineCard, so it only holds the most recent
     * of their subscriptions.
     */
    private var sidebarDisposable: Disposable? = null

    /**
     * Each of these four flags turns from false to true once and is never reset here, so the
     * action it guards happens at most once per Paginator.
     */
    private var topicCardInserted = false
    private var magazineCardInserted = false
    private var preselectedItemOpened = false
    private var endOfFeedLogged = false

    /** While set, the current groups are replaced by newly paginated ones once there are any. */
    private var restoring = false

    /**
     * Both stay 0 until setDisplaySize runs. While either is 0, refillGroups lays out no pages and
     * picks no cover.
     */
    private var displayWidth = 0
    private var displayHeight = 0

    /**
     * Placeholder pages that are added to and removed from groups by equality. headerGroup marks
     * loading and is appended while a fetch runs; footerGroup marks the end of the feed and is
     * kept last.
     */
    private val headerGroup: Group = GroupLayoutPlanner.loadingGroup
    private val footerGroup: Group = GroupLayoutPlanner.noContentGroup

    /**
     * Becomes "cache" when restoreState replays a cached item. Otherwise it stays "network".
     */
    var navSource: String = "network"
        private set

    /**
     * Setting this to true calls fetchAd through AdFetchTrigger, so ads can start loading as soon
     * as the section is entered and pages exist.
     */
    var entered: Boolean by AdFetchTrigger(false)
    /**
     * Initialised through the delegate constructor, which does not call fetchAd. Later assignments
     * of true (restore, a new fetch) trigger fetchAd, and fetchAd sets it back to false after
     * reinitialising adManager.
     */
    private var adsNeedInit: Boolean by AdFetchTrigger(true)

    /**
     * Only assigned inside setUngroupedItems, which removes duplicates and, outside restoring,
     * drops items that are already grouped.
     */
    private var ungroupedItems: List<FeedItem> = emptyList()

    /** Items that are currently part of one of the [groups]. */
    private var groupedItems: Set<FeedItem> = emptySet()

    /**
     * Synchronized so the derived state stays consistent with the list. For example, with
     * currentPage 7 and a new list of size 5, currentPage becomes 4. With an empty list,
     * coerceAtMost(-1) gives -1, and coerceAtLeast(0) then gives 0.
     */
    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            groupedItems = value.flatMap { it.items }.toSet()
            field = value
            currentPage = currentPage.coerceAtMost(value.size - 1).coerceAtLeast(0)
            // The posted lambda reads the backing field when it runs, so the listener receives the
            // list that is current at that time, which may be newer than the value set here.
            FlipboardManager.instance.postOnMainThread { notifyChanged.invoke(field) }
            // Every page change re-runs the ad preconditions, so ads initialise once regular pages
            // first appear.
            fetchAd()
        }

    /**
     * adManager sizes ads from the current display dimensions on each request and delivers every
     * loaded ad to onAdReceived.
     */
    private var adManager: AdManager2 = AdManager2.createForSection(section.remoteId, object : AdManager2.ScreenSizeProvider {
        override fun getSize(): Point = Point(displayWidth, displayHeight)
    }) { adHolder -> onAdReceived(adHolder) }

    /** Ungrouped items that are not yet part of any group. */
    private fun buildPageItems(): List<FeedItem> {
        // Serves refillGroups both as the source of the next item to lay out and as its stop test:
        // when this is empty, nothing remains to paginate.
        return ListDiffer.difference(ungroupedItems.asSequence(), groups).toList()
    }

    private fun getInsertDistance(): Int {
        // Number of pages an ad needs ahead of it. For example, with adInsertionRange2 = 3 and
        // AdPrep = 2 it is 6. fetchMoreIfNeeded uses at least 5 of it and refillGroups' done() at
        // least 3.
        return AdMetricsTracker.adInsertionRange2 + ConfigSettings.instance.AdPrep + 1
    }

    private fun fetchAd() {
        // False only when brand safety is on and no items are waiting, because brand-safety
        // placement needs upcoming content to tag.
        val hasItemsForAds = !(AdMetricsTracker.isBrandSafetyEnabled() && ungroupedItems.isEmpty())
        // All four must hold: the section is entered, ads still need initialising, at least one
        // REGULAR page exists, and there are items to use.
        if (entered && adsNeedInit && hasRegularPages() && hasItemsForAds) {
            // Under privacy mode, the request is only flagged. The consent-bus subscription in
            // restoreState calls fetchAd again when consent arrives and then clears the flag.
            if (PrivacyHelper.isPrivate()) {
                AdManager2.LOG.debug { "[" + section.displayTitle + "] Waiting for CCPA consent to fetch ads" }
                adManager.pendingConsent = true
            } else {
                // Restarts ad loading against the current pages. Any ad still pending from an
                // earlier setup is discarded, and the false assignment does not re-enter fetchAd.
                adManager.reinit(0, 0, 0, null, groups)
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * Inserts an ad page at the index chosen by adManager (nextAd.ad.page), rather than at an
     * index computed here as placeAd does. It runs only when adManager reports an ad ready and
     * currentPage is a valid index.
     */
    @Synchronized
    private fun placeFullPageAd() {
        if (!adManager.isNextAdReady()) {
            return
        }
        if (currentPage >= 0 && currentPage < groups.size) {
            AdManager2.LOG.debug { "[AD-PLACING] Placing full page ad" }
            val nextAd: AdHolder? = adManager.getNextAd(currentPage, null, groups)
            val asset = nextAd?.asset
            // An ad page may equal groups.size, which appends the ad after the last page. Larger
            // values or a missing asset are rejected.
            if (nextAd != null && asset != null && nextAd.ad.page <= groups.size) {
                // Tag the pages around the ad for brand safety before placing it.
                if (nextAd.brandSafetyKeys != null) {
                    // The page at ad.page - 1 ends up before the ad. The page currently at ad.page
                    // is shifted to just after it once the ad is inserted. Either one is skipped
                    // when the index is missing.
                    val previousItems = groups.getOrNull(nextAd.ad.page - 1)?.items
                    val nextItems = groups.getOrNull(nextAd.ad.page)?.items
                    val groupCompletables = listOfNotNull(
                        nextItems?.let { items ->
                            BrandSafetyTagger.tagItems(items, nextAd.ad, nextAd.brandSafetyKeys)
                                .doOnComplete { AdManager2.LOG.debug { "Tagged the page after the ad at ${nextAd.ad.page}" } }
                        },
                        previousItems?.let { items ->
                            BrandSafetyTagger.tagItems(items, nextAd.ad, nextAd.brandSafetyKeys)
                                .doOnComplete { AdManager2.LOG.debug { "Tagged the page before the ad at ${nextAd.ad.page}" } }
                        }
                    )
                    // Both tagging jobs must finish before the ad is marked placed and inserted.
                    // On error, or when a FlipEvents.Exit arrives first, no ad page is added. In
                    // every case doFinally unpauses adManager.
                    Completable.merge(groupCompletables).toObservable<Unit>()
                        .applySchedulers()
                        .doOnComplete {
                            adManager.placeAd(nextAd)
                            insertAdGroup(nextAd)
                        }
                        .doOnError { error -> AdManager2.LOG.debug { "Brand safety tagging failed for ${nextAd.ad}: $error" } }
                        .takeUntil(FlipEvents.events().filter { it === FlipEvents.Exit })
                        .doFinally { adManager.setPaused(false) }
                        .subscribe(ObserverAdapter<Unit>())
                    // Returns here so that insertion happens only in the completion callback
                    // above, never twice.
                    return
                }
                // Ads without brand-safety keys are inserted right away, without tagging.
                insertAdGroup(nextAd)
                return
            }
            AdManager2.LOG.debug { "Ad was invalid :(" }
            return
        }
        AdManager2.LOG.debug { "Index $currentPage is outside 0..${groups.size - 1}" }
    }

    @Synchronized
    private fun placeAd() {
        // Does nothing unless an ad is pending and holds an Ad object. The later item!! accesses
        // assume that Ad carries an item.
        val pendingAdHolder = pendingAd ?: return
        val pendingAd = pendingAdHolder.ad ?: return

        // For an item that refers to another, the referenced item decides whether the ad is a DFP
        // custom template below.
        val originalItem: FeedItem? = pendingAd.item?.refersTo ?: pendingAd.item
        // The index lies past both the current and last shown page and at least
        // min_items_before_shown pages after the last placed ad. Example: currentPage 2,
        // lastPageIndexShown 4 gives 5; lastPlacedPageIndex 1 and min 6 give 8; the result is 8.
        var insertAdIndex = (currentPage.coerceAtLeast(adManager.lastPageIndexShown) + 1)
            .coerceAtLeast(adManager.lastPlacedPageIndex + pendingAd.min_items_before_shown + 1)
        AdManager2.LOG.debug {
            "[AD-PLACING] Trying to place ad at " + pendingAd.min_items_before_shown + " items away from last ad. (" +
                    "currentPage=$currentPage, " + "lastAdIndex=" + adManager.lastPlacedPageIndex + ", " + "insertIndex = $insertAdIndex, " + "grouped pages count = " + groups.size + ", " + "ungrouped items count = " + ungroupedItems.size + ")"
        }

        // Needs an existing page at that index. Otherwise the ad stays pending, and the next
        // setCurrentPage, addUngroupedItem or onAdReceived call tries again.
        if (insertAdIndex < groups.size) {
            // Calculate where we can place Brand Safety Ads
            val isBrandSafetyAd = pendingAd.isBrandSafetySupportedAdtype()
            AdManager2.LOG.debug { "(Is Brand Safety ad? $isBrandSafetyAd)" }
            if (AdMetricsTracker.isBrandSafetyEnabled() && isBrandSafetyAd) {
                // The allowed window ends at the last page marked brand-safe and spans
                // adInsertionRange2 pages. Example: last safe index 10 with a range of 3 gives
                // pages 8..10. An index of 12 drops the ad, and an index of 6 moves it to 8.
                val lastAdInsertionWindow = groups.indexOfLast { it.isBrandSafetyOk }
                val earliestContentWindow = lastAdInsertionWindow - AdMetricsTracker.adInsertionRange2 + 1
                if (lastAdInsertionWindow == -1 || insertAdIndex > lastAdInsertionWindow) {
                    AdManager2.LOG.debug {
                        "> Drop Brand Safety ad(" + pendingAd.ad_type + " - " + originalItem?.type +
                                "), it wants to be inserted at index " +
                                insertAdIndex + " but " + "lastAdInsertionIndex is " + lastAdInsertionWindow
                    }
                    // A dropped ad is not retried here; adManager decides what happens to it next.
                    this.pendingAd = null
                    adManager.handleBrandSafetyDrop(pendingAdHolder, currentPage, groups)
                    return
                }
                if (insertAdIndex < earliestContentWindow) {
                    AdManager2.LOG.debug { "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $earliestContentWindow" }
                    insertAdIndex = earliestContentWindow
                }
            }

            // Native ads and promoted collections either share a page or get their own pages
            // before targetGroup. The branch after this block handles full-bleed MRAID and DFP
            // custom templates.
            if (!pendingAd.item!!.isMraidFullBleed && (originalItem == null || !originalItem.isDfpCustomTemplateAd())) {
                val targetGroup = groups[insertAdIndex]
                val followDiscoveryPageOnCurrentIndex = targetGroup.items.any { it.type == "follow_discovery" }
                // Merging is allowed only into a page with at most one plain item and no franchise
                // header, and never into a follow-discovery card page.
                val shouldMergeAdIntoExistingGroup = targetGroup.items.size <= 1 && targetGroup.items.none { it.isGroup } && targetGroup.franchiseMeta == null
                val newGroups: List<Group>
                if (!pendingAd.item!!.isGroup && shouldMergeAdIntoExistingGroup && !followDiscoveryPageOnCurrentIndex) {
                    val mergedItems = targetGroup.items + listOf(pendingAd.item!!)
                    // The merge is accepted only if the planner fits more than one item on one
                    // page. In that case the old page is removed first, so the merged page takes
                    // its index.
                    val (bestTemplateGroup, _) = GroupLayoutPlanner.buildGroup(section, mergedItems, emptyList(), ArrayList(), displayWidth, displayHeight, false)
                    if (bestTemplateGroup != null && bestTemplateGroup.items.size > 1) {
                        val minusOldGroup = groups.toMutableList()
                        minusOldGroup.removeAt(insertAdIndex)
                        // This intermediate assignment goes through the groups setter, so
                        // listeners and fetchAd see the list without the old page before the
                        // merged one is added.
                        groups = minusOldGroup
                        newGroups = listOf(bestTemplateGroup)
                    } else {
                        // If the merge fails, the ad gets its own page in front of the target
                        // page, which stays unchanged.
                        newGroups = listOf(Group(section, GroupLayoutPlanner.defaultTemplate, pendingAd.item!!, Group.PageType.REGULAR))
                    }
                } else if (pendingAd.item!!.isGroup) {
                    // A group ad can span several pages, and a DFP companion ad adds one more page
                    // after them.
                    var itemGroups = GroupLayoutPlanner.buildGroups(section, pendingAd.item!!, emptyList(), displayWidth, displayHeight)
                    val dfpCompanionAd = pendingAd.dfp_companion_ad
                    if (dfpCompanionAd != null) {
                        itemGroups = itemGroups + GroupLayoutPlanner.itemGroup(section, dfpCompanionAd.ad.item!!)
                    }
                    newGroups = itemGroups
                } else {
                    newGroups = listOf(Group(section, GroupLayoutPlanner.defaultTemplate, pendingAd.item!!, Group.PageType.REGULAR))
                }
                val model = groups.toMutableList()
                // Inserting at insertAdIndex moves the page that was there, and all later pages,
                // after the ad.
                model.addAll(insertAdIndex, newGroups)
                groups = model
                this.pendingAd = null
                AdManager2.LOG.debug { "native ad/promoted collection is placed at page index $insertAdIndex " }
                return
            }
            // Full bleed MRAID and DFP custom template ads get a page of their own.
            val adGroup = Group(section, GroupLayoutPlanner.defaultTemplate, pendingAd.item!!, Group.PageType.REGULAR)
            val newGroups = groups.toMutableList()
            newGroups.add(insertAdIndex, adGroup)
            groups = newGroups
            this.pendingAd = null
            AdManager2.LOG.debug { "FSA banner ad/direct native ad is placed at page index $insertAdIndex" }
        } else {
            AdManager2.LOG.debug { "Couldn't insert because there weren't enough non-ads yet :(" }
        }
    }

    /**
     * True when the first page is the favorite cover.
     */
    fun isFirstPageGroup(): Boolean = isGroupFavoriteCover(groups)

    fun hasRegularPages(): Boolean = groups.any { group -> group.pageType == Group.PageType.REGULAR }

    fun isFavoriteEnabled(): Boolean = favoriteEnabled

    fun getNotifyChanged(): (List<Group>) -> Unit = notifyChanged

    fun getOriginalNavFrom(): String = originalNavFrom

    fun getSection(): Section = section

    fun getSimilarArticleHandler(): SimilarArticles = similarArticleHandler

    fun getUsageTracker(): SectionTracker = usageTracker

    fun getActivityProvider(): () -> BaseActivity? = getActivity

    fun getAdManager(): AdManager2 = adManager

    /**
     * Cancels ad loading, destroys the web views of ad items still on any page, then disposes the
     * subscriptions so no further fetch, consent or sidebar events change the groups.
     */
    fun destroy() {
        paginatorLog.debug { "Destroying paginator $this" }
        adManager.cancelAds()
        groups.flatMap { it.items.filter { item -> item.isAdWithWebView() } }.forEach {
            it.getAdHolder()?.let { it.destroyAdWebView() }
        }
        cacheDisposable?.dispose()
        cacheDisposable = null
        consentDisposable?.dispose()
        consentDisposable = null
        sidebarDisposable?.dispose()
        sidebarDisposable = null
    }

    /**
     * Section items are written out in the background. The bundle keeps only REGULAR and
     * FAVORITE_COVER pages, plus the ids of waiting items; groups of any other page type are left
     * out.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.runAsync { FlipboardManager.instance.saveSectionItems(section, section.items) }
        val bundle = Bundle()
        bundle.putParcelableArrayList("grouped_items", ArrayList(groups.filter {
            it.pageType == Group.PageType.REGULAR || it.pageType == Group.PageType.FAVORITE_COVER
        }))
        // Only ids are stored. restoreState resolves them through section.findItem and drops any
        // it cannot find.
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { item -> item.id }))
        return bundle
    }

    /**
     * Pick a group from the ungrouped items that is good for cover page.
     *
     * @param force pick a new group even if there isn't enough items to fill the cover group.
     */
    private fun pickCoverGroup(force: Boolean): Group? {
        // An ad item with child items contributes its children instead of itself, and that
        // container is remembered so those children can be taken out of it. At most three
        // candidates are taken.
        synchronized(this) {
            var adContainer: FeedItem? = null
            var coverItems = ungroupedItems.asSequence()
                .flatMap { item ->
                    val childItems = item.items
                    if (item.flintAd != null && childItems != null) {
                        adContainer = item
                        childItems.asSequence()
                    } else {
                        sequenceOf(item)
                    }
                }
                .filter { isFavoriteCoverCandidate(section, it) }
                .take(3)
                .toList()
            // A cover uses either three items or one. Example: with two candidates, only the first
            // is kept.
            if (coverItems.size < 3) {
                coverItems = coverItems.take(1)
            }
            // Without force, fewer than three candidates means no cover for now, so callers retry
            // once more items arrive.
            if (coverItems.size < 3 && !force) {
                return null
            }
            return if (coverItems.isNotEmpty()) {
                val container = adContainer
                if (container != null) {
                    // Remove the items shown in the cover from a copy of their container
                    val json = JsonSerializationWrapper.toJson(container)
                    val newContainer = JsonSerializationWrapper.fromJson(json, FeedItem::class.java)!!
                    newContainer.items = newContainer.items?.filter { !coverItems.contains(it) }
                    val itemList = ungroupedItems.toMutableList()
                    val index = itemList.indexOf(container)
                    itemList.remove(container)
                    itemList.add(index, newContainer)
                    setUngroupedItems(itemList)
                } else {
                    setUngroupedItems(ungroupedItems - coverItems)
                }
                val template = if (coverItems.size == 3) {
                    PageTemplates.threeUpCover
                } else {
                    PageTemplates.singleItem
                }
                Group(section, template, coverItems.toMutableList(), Group.PageType.FAVORITE_COVER)
            } else {
                // With force and no candidates at all, a synthetic post titled with the section
                // name fills the cover.
                val item = FeedItem("post")
                item.title = section.displayTitle
                Group(section, PageTemplates.singleItem, mutableListOf(item), Group.PageType.FAVORITE_COVER)
            }
        }
    }

    /**
     * Offers a card of unfollowed recommended magazines, using the sidebar group
     * "recommended_topic_magazines". It runs until a card is placed or the sidebar data shows
     * nothing to place.
     */
    @Synchronized
    private fun insertMagazineCard(page: Int) {
        if (!magazineCardInserted) {
            sidebarDisposable = section.getSidebarGroupsObservable().subscribe { sidebarGroups ->
                if (!sidebarGroups.isNullOrEmpty()) {
                    val group = sidebarGroups.firstOrNull { it.usageType == "recommended_topic_magazines" }
                    val renderType = group?.renderHints?.first()?.type
                    // Because && binds tighter than ||, this passes exactly when the render type
                    // is pageboxCarousel or pageboxList.
                    if (!renderType.isNullOrEmpty() && renderType == "pageboxCarousel" || renderType == "pageboxList") {
                        val magazines = group?.items
                            ?.filter { item ->
                                val followedSection = FlipboardManager.instance.user.getSection(item.remoteid)
                                !(followedSection != null && followedSection.isFollowing)
                            }
                            ?.filter { it.remoteid != null }
                        val groupId = group?.groupId
                        val pageIndex = group?.pageboxHints?.pageIndex
                        if (!magazines.isNullOrEmpty() && pageIndex != null) {
                            // The card is placed only when the sidebar's pageIndex is at or before
                            // the next page, and then always at page + 1. Example: page 3 and
                            // pageIndex 2 give index 4. With pageIndex 6 the card is not placed,
                            // and the flag stays false so a later page landing can retry.
                            val insertIndex = max(page + 1, pageIndex)
                            if (page + 1 >= insertIndex) {
                                // Don't split the pages of one group item
                                var canInsert = false
                                // If the previous page belongs to a group item, the card goes in
                                // only when that item has no DFP companion ad and the next page
                                // belongs to a different parent.
                                val parentGroup = groups.getOrNull(insertIndex - 1)?.items?.firstOrNull()?.parentGroup
                                if (parentGroup != null) {
                                    if (parentGroup.flintAd?.dfp_companion_ad == null) {
                                        val nextParentGroup = groups.getOrNull(insertIndex)?.items?.firstOrNull()?.parentGroup
                                        if (parentGroup != nextParentGroup) {
                                            canInsert = true
                                        }
                                    }
                                } else {
                                    canInsert = true
                                }
                                if (canInsert) {
                                    val magazineCard = GroupLayoutPlanner.followDiscoveryGroup(section, "magazine", magazines, insertIndex,
                                        groupId ?: "magazine_follow_card")
                                    val newGroups = groups.toMutableList()
                                    newGroups.add(insertIndex, magazineCard)
                                    groups = newGroups
                                    magazineCardInserted = true
                                    paginatorLog.debug { "magazine follow card inserted" }
                                }
                            }
                        } else {
                            // With no eligible magazines or no pageIndex, the card is given up for
                            // this Paginator.
                            magazineCardInserted = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like insertMagazineCard with the "recommended_topics" sidebar group. It has no
     * render-type check, and it needs more than one unfollowed topic.
     */
    @Synchronized
    private fun insertTopicCard(page: Int) {
        if (!topicCardInserted) {
            sidebarDisposable = section.getSidebarGroupsObservable().subscribe { sidebarGroups ->
                if (!sidebarGroups.isNullOrEmpty()) {
                    val group = sidebarGroups.firstOrNull { it.usageType == "recommended_topics" }
                    val groupId = group?.groupId
                    val topics = group?.items?.filter { item ->
                        val followedSection = FlipboardManager.instance.user.getSection(item.remoteid)
                        !(followedSection != null && followedSection.isFollowing)
                    }
                    val hasTopics = topics != null && topics.size > 1
                    val pageIndex = group?.pageboxHints?.pageIndex
                    if (hasTopics && pageIndex != null) {
                        val insertIndex = max(page + 1, pageIndex)
                        if (page + 1 >= insertIndex) {
                            // Don't split the pages of one group item
                            var canInsert = false
                            val parentGroup = groups.getOrNull(insertIndex - 1)?.items?.firstOrNull()?.parentGroup
                            if (parentGroup != null) {
                                if (parentGroup.flintAd?.dfp_companion_ad == null) {
                                    val nextParentGroup = groups.getOrNull(insertIndex)?.items?.firstOrNull()?.parentGroup
                                    if (parentGroup != nextParentGroup) {
                                        canInsert = true
                                    }
                                }
                            } else {
                                canInsert = true
                            }
                            if (canInsert) {
                                val topicCard = GroupLayoutPlanner.followDiscoveryGroup(section, "topic", topics, insertIndex,
                                    groupId ?: "topic_follow_card")
                                val newGroups = groups.toMutableList()
                                newGroups.add(insertIndex, topicCard)
                                groups = newGroups
                                topicCardInserted = true
                                paginatorLog.debug { "Topic follow card inserted" }
                            }
                        }
                    } else {
                        topicCardInserted = true
                    }
                }
            }
        }
    }

    /**
     * The single writer of ungroupedItems. For example, [A, B, A] becomes [A, B] and one duplicate
     * is reported.
     */
    @Synchronized
    private fun setUngroupedItems(ungrouped: List<FeedItem>) {
        val uniqueUngroupedItems = ungrouped.distinct()
        val dupes = ungrouped.size - uniqueUngroupedItems.size
        if (dupes > 0) {
            CrashReporter.recordNonFatal(IllegalStateException("Duplicate ungrouped items in paginator"),
                "There were $dupes duplicate items. Section is ${section.remoteId}")
        }

        // Outside restoring, non-ad items already on a page are removed and their JSON is logged.
        // While restoring, groups are being rebuilt, so all items are kept.
        if (!restoring) {
            // Remove items that are already grouped, and report them
            val (grouped, notGrouped) = uniqueUngroupedItems.partition { it.flintAd == null && groupedItems.contains(it) }
            if (grouped.isNotEmpty()) {
                grouped.forEach {
                    val fc = FirebaseCrashlytics.getInstance()
                    fc.log("Duplicate item: " + JsonSerializationWrapper.toJson(it))
                    it.flintAd?.let { ad -> fc.log("Ad for dupe: $ad") }
                }
                CrashReporter.recordNonFatal(IllegalStateException("Ungrouped items in paginator that were already grouped"), "There were ${grouped.size} duplicate items. Section is ${section.remoteId}")
            }
            ungroupedItems = notGrouped
            return
        }
        ungroupedItems = uniqueUngroupedItems
    }

    /**
     * True only when the first page has the FAVORITE_COVER type. For an empty list it is false.
     */
    private fun isGroupFavoriteCover(groups: List<Group>): Boolean = groups.firstOrNull()
            ?.pageType === Group.PageType.FAVORITE_COVER

    /**
     * Records the page, may request more items, retries the pending ad, and lays out more pages
     * when the user nears the end.
     */
    fun setCurrentPage(page: Int) {
        currentPage = page
        fetchMoreIfNeeded(page)
        placeAd()

        // Check if it's time to show the rate signal!
        if (page > 0 && HappyUserTracker.isHappyUser()) {
            // The rate prompt is a synthetic item placed at the front of the waiting items, so it
            // is the next one laid out. The id carries the current time so each prompt is
            // distinct.
            val rateUsSignal = FeedItem().apply {
                type = "synthetic-rate-me"
                id = "synthethic-rate-me-" + System.currentTimeMillis()
            }
            synchronized(this) {
                val insertedItems = listOf(rateUsSignal) + ungroupedItems
                setUngroupedItems(insertedItems)
            }
            FlipboardManager.instance.sharedPreferences.edit().putInt("rate_launch", FlipboardManager.instance.launchCount)
                    .putLong("rate_time", System.currentTimeMillis())
            .apply()
        }
        // Lays out more pages when two or fewer remain from the current one. Example: with 10
        // groups on page 8, 10 - 8 = 2 triggers a refill.
        if (groups.size - currentPage <= 2) {
            refillGroups()
        }
    }

    /**
     * Ignores calls that repeat the current size. A new size schedules a refill on the main
     * thread, asking for at least 1 page when the feed is at its end.
     */
    fun setDisplaySize(saneWidth: Int, newTotalHeight: Int) {
        if (displayWidth != saneWidth || displayHeight != newTotalHeight) {
            displayWidth = saneWidth
            displayHeight = newTotalHeight
            Observable.empty<Any>().subscribeOn(AndroidSchedulers.mainThread()).doOnComplete {
                if (section.isEOF()) {
                    refillGroups(1)
                } else {
                    refillGroups()
                }
            }.subscribe()
        }
    }

    /**
     * Without an activity this returns before subscribing to anything, so no fetch events reach
     * the Paginator. Saved pages are reused only when their item count still matches their
     * template.
     */
    @Synchronized
    fun restoreState(savedInstanceState: Bundle?) {
        val activity = getActivity() ?: return
        var restoredGroups: List<Group>? = null
        val restoredGroupedGroups = savedInstanceState?.getParcelableArrayList<Group>("grouped_items")
        if (restoredGroupedGroups != null) {
            section.ensureLoaded()
            val groups = ArrayList<Group>()
            for (group in restoredGroupedGroups) {
                if (group.items.size == group.template.numberOfItems) {
                    groups.add(group)
                }
            }
            restoredGroups = groups
        }
        if (restoredGroups != null) {
            // If the bundle held groups, they are used even when all were filtered out; otherwise
            // the loading header is shown.
            groups = restoredGroups
            val ids = savedInstanceState!!.getStringArrayList("ungrouped_item_ids")
            if (ids != null) {
                val newUngroups = ArrayList<FeedItem>()
                for (id in ids) {
                    section.findItem(id)?.let { item -> newUngroups.add(item) }
                }
                setUngroupedItems(newUngroups)
            }
        } else {
            groups = listOf(headerGroup)
        }

        // Goes through AdFetchTrigger, so ads are requested again for the restored pages.
        adsNeedInit = true

        var sectionEvents = section.itemEventBus.events()
        val noFetchRunning = savedInstanceState == null && !section.isInProgress
        // 15 * 60 * 1000 ms is 15 minutes since the last update.
        val recentlyUpdated = System.currentTimeMillis() - section.lastUpdateTime < 15 * 60 * 1000
        val offline = !FlipboardManager.instance.networkManager.isConnected
        // Cached items are used only on a fresh start with no fetch running, when the section is
        // recent or the device is offline, and for non-external sections. In every other case, a
        // fresh start triggers a refresh and a restored one waits for events.
        if (!(noFetchRunning && (recentlyUpdated || offline)) && !section.isExternal) {
            if (savedInstanceState == null) {
                SectionRefresher.refresh(section, true)
            }
            paginatorLog.debug { "Not using cached items" }
        } else {
            paginatorLog.debug { "Trying to use cached items" }
            // Cached events go through their own addFetchStart handler, so they are paginated
            // there. Only their completion is merged below, which keeps the second handler from
            // processing each item twice.
            val cachedItems = section.getExistingItems().addFetchStart().filter { it is Section.FetchEvent.ItemEmitted }
            var first = true
            val cachedItemsWithSource = cachedItems.doOnNext {
                if (first) {
                    first = false
                    navSource = "cache"
                }
            }
            sectionEvents = sectionEvents.mergeWith(cachedItemsWithSource.ignoreElements().toObservable<Section.FetchEvent>())
        }
        // Bound to the activity's lifecycle. Each addFetchStart call keeps its own
        // sentFetchStarted flag.
        cacheDisposable = sectionEvents.addFetchStart().bindTo(activity).subscribe()
        consentDisposable = PrivacyHelper.consentBus.events().bindTo(activity)
            .observeOnMain()
            .doOnNext {
                // Acts only if fetchAd had deferred for consent. It retries once and clears the
                // flag.
                if (adManager.pendingConsent) {
                    AdManager2.LOG.debug { "[" + section.displayTitle + "] consent ready is called, fetch an Ad" }
                    fetchAd()
                    adManager.pendingConsent = false
                }
            }
            .doOnError { CrashReporter.recordNonFatal(it) }
            .subscribe()
    }

    /**
     * Inserts at the ad's own page index, which must lie within 0..groups.size for the list insert
     * to succeed.
     */
    @Synchronized
    private fun insertAdGroup(nextAd: AdHolder) {
        paginatorLog.debug { "Adding the group on ${nextAd.ad.page}, current page is $currentPage" }
        val group = GroupLayoutPlanner.adGroup(section, nextAd)
        val newGroups = groups.toMutableList()
        newGroups.add(nextAd.ad.page, group)
        groups = newGroups
    }

    /**
     * Compares the sourceAMPURL of AMP items, or the sourceURL of other items, against both
     * grouped and waiting items. A null URL matches any other item whose URL is also null.
     */
    fun isDuplicateItem(item: FeedItem): Boolean {
        if (item.isAMP()) {
            if (!groupedItems.map { it.sourceAMPURL }
                            .contains(item.sourceAMPURL) && !ungroupedItems.map { it.sourceAMPURL }
                            .contains(item.sourceAMPURL)) {
                return false
            }
        } else if (!groupedItems.map { it.sourceURL }
                        .contains(item.sourceURL) && !ungroupedItems.map { it.sourceURL }
                        .contains(item.sourceURL)) {
            return false
        }
        return true
    }

    /**
     * Drops invalid items, and section covers when skipSectionCovers is set. It then retries the
     * pending native ad, lays out pages, and tries a full-page ad.
     */
    @Synchronized
    private fun addUngroupedItem(item: FeedItem) {
        if (FeedItemFilter.isValid(item) && (!skipSectionCovers || !item.isSectionCover)) {
            val updatedItems = ungroupedItems + listOf(item)
            setUngroupedItems(updatedItems)
            placeAd()
            refillGroups()
            placeFullPageAd()
        }
    }

    /**
     * At the end of the feed, swaps the loading header for the footer. Otherwise it asks for more
     * items when fewer than 10 wait and fewer than the threshold of pages remain ahead.
     */
    @Synchronized
    private fun fetchMoreIfNeeded(currentPageNumber: Int) {
        // Example: an insert distance of 4 is raised to 5 pages.
        val thresholdToFill = getInsertDistance().coerceAtLeast(5)
        if (section.isEOF()) {
            if (groups.contains(headerGroup)) {
                groups = groups - headerGroup
            }
            if (!groups.contains(footerGroup)) {
                groups = groups + footerGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - currentPageNumber < thresholdToFill && section.canFetchMore() && !section.isStandalone) {
            paginatorLog.debug { "Fetching more" }
            SectionRefresher.loadMore(section)
            // Shows the loading header at the end while the load is running.
            if (section.isInProgress) {
                insertFavoriteIfNeeded()
            }
        }
    }

    /**
     * Moves ungrouped items into new groups until enough pages are prepared.
     */
    @Synchronized
    private fun refillGroups(minimal: Int = if (FlipboardManager.instance.isTablet()) 5 else 3) {
        // Numbered sections wait until enough items exist to fill one section template.
        if (!section.isStandalone && section.meta.numbered && ungroupedItems.size < GroupLayoutPlanner.getSectionTemplate().numberOfItems) {
            return
        }

        // While restoring, pages are rebuilt from scratch and the old ones stay on screen until
        // something is built.
        var newGroups: List<Group> = if (restoring) emptyList() else groups

        // Stops when nothing is left to lay out. In activity-paged sections it also stops when
        // regular pages exist and items are scarce or the section is not entered, or when more
        // than minPagesAhead pages lie beyond the current one. Example: page 2 with 6 groups gives
        // 4 > 3, so it is done.
        fun done(): Boolean {
            val minPagesAhead = getInsertDistance().coerceAtLeast(3)
            return buildPageItems().isEmpty() ||
                    section.isActivityPaged && hasRegularPages() && (ungroupedItems.size < minimal || !entered) ||
                    section.isActivityPaged && newGroups.size - currentPage > minPagesAhead
        }

        // Until the cover exists, a call only tries to pick one and lays out no other pages.
        if (favoriteEnabled && !isGroupFavoriteCover(newGroups)) {
            if (displayWidth > 0 && displayHeight > 0) {
                val coverGroup = pickCoverGroup(false)
                if (coverGroup != null) {
                    val withCover = newGroups.toMutableList()
                    withCover.add(0, coverGroup)
                    newGroups = withCover
                }
            }
        } else {
            while (!done() && displayWidth > 0 && displayHeight > 0) {
                val item = buildPageItems().first()
                val adContainer = item.flintAd
                val companionAds = adContainer?.companion_ads
                var extraGroup: Group?
                if (adContainer != null && companionAds?.companion_ad != null && companionAds.isOutsideCarousel) {
                    extraGroup = GroupLayoutPlanner.adGroup(section,
                        AdHolder(companionAds.companion_ad, adContainer.getBestAssetToDisplay(displayWidth, displayHeight, false)))
                    if (companionAds.index == -2) {
                        newGroups = newGroups + extraGroup
                        extraGroup = null
                    }
                } else {
                    extraGroup = null
                }

                val dfpCompanionAd = adContainer?.dfp_companion_ad
                // A DFP companion ad replaces any companion page chosen above.
                if (dfpCompanionAd != null) {
                    extraGroup = GroupLayoutPlanner.itemGroup(section, dfpCompanionAd.ad.item!!)
                }

                if (item.isGroup) {
                    // Storyboards take one page. Other group items are split by the planner, which
                    // sees the regular pages built so far.
                    newGroups = if (item.isStoryBoard()) {
                        newGroups + Group(section, GroupLayoutPlanner.defaultTemplate, item, Group.PageType.REGULAR) - headerGroup
                    } else {
                        val regularGroups = newGroups.filter { it.pageType == Group.PageType.REGULAR }
                        newGroups + GroupLayoutPlanner.buildGroups(section, item, regularGroups, displayWidth, displayHeight) - headerGroup
                    }
                    setUngroupedItems(ungroupedItems - item)
                } else {
                    val noHeaderOrFooter = newGroups.filter { it != headerGroup && it != footerGroup }
                    val newGroupIsEmpty = noHeaderOrFooter.isEmpty()
                    // The first page shares its space with the profile or topic header
                    val profileHeaderEmpty = section.isFlipboardProfile && newGroupIsEmpty
                    val topicHeaderEmpty = section.isTopicFeed && newGroupIsEmpty

                    val maxHeightValue = when {
                        profileHeaderEmpty -> displayHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                        !topicHeaderEmpty -> displayHeight
                        else -> displayHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                    }

                    val regularGroups = newGroups.filter { it.pageType == Group.PageType.REGULAR }
                    val (bestTemplateGroup, usedItems) = GroupLayoutPlanner.buildGroup(section, buildPageItems(), regularGroups,
                            ArrayList(), displayWidth, maxHeightValue, false)
                    if (bestTemplateGroup != null) {
                        newGroups = newGroups + bestTemplateGroup - headerGroup
                    }
                    // Only the items the planner actually used leave the waiting list. The rest
                    // wait for the next pass.
                    setUngroupedItems(ungroupedItems - usedItems)
                }

                if (extraGroup != null) {
                    newGroups = newGroups + extraGroup
                }
            }
        }

        // Standalone sections end with the footer once the feed ends or only section covers
        // remain. The exception is a section that has a cover with favorites off and no regular
        // page yet.
        if (section.isStandalone) {
            val onlySectionCovers = section.items.filter { !it.isSectionCover }.isEmpty()
            if ((section.isEOF() || onlySectionCovers) && newGroups.lastOrNull() != footerGroup) {
                val hasSectionCover = !favoriteEnabled && section.items.any { it.isSectionCover }
                val hasRegularGroup = hasSectionCover && newGroups.any { it.pageType == Group.PageType.REGULAR }
                if (!hasSectionCover || hasRegularGroup) {
                    newGroups = newGroups - footerGroup + footerGroup
                }
            }
        }

        // Pages laid out after the footer are moved in front of it, so the footer stays last.
        if (footerGroup in newGroups && newGroups.last() != footerGroup) {
            newGroups = newGroups - footerGroup + footerGroup // pages laid out after the end of the feed (display size came late) go before it
        }
        // restoring ends only once the rebuild produced pages.
        if (restoring) {
            if (newGroups.isNotEmpty()) {
                groups = newGroups
                restoring = false
            }
        } else if (groups !== newGroups) {
            groups = newGroups
        }
    }

    /**
     * Wraps a fetch-event stream with the handler that keeps the pages in step with the fetch. The
     * handler acts on each event as it passes and leaves the stream itself unchanged.
     */
    private fun Observable<Section.FetchEvent>.addFetchStart(): Observable<Section.FetchEvent> {
        var sentFetchStarted = false
        return this.doOnNext { e: Section.FetchEvent ->
            paginatorLog.debug { "Got event of type ${e.javaClass.simpleName} for ${section.displayTitle}" }
            when (e) {
                is Section.FetchEvent.FetchReset -> insertFavoriteIfNeeded()
                is Section.FetchEvent.FetchStarted -> {
                    // Items are accepted only after a start event on this same stream.
                    sentFetchStarted = true
                    if (!e.isLoadMore) {
                        // A full refresh clears the waiting items and marks restoring when old
                        // pages exist, so they stay visible until new ones replace them. Setting
                        // adsNeedInit to true re-runs fetchAd.
                        synchronized(this@Paginator) {
                            groups = groups - footerGroup
                            restoring = hasRegularPages() || isFirstPageGroup()
                            similarArticleHandler.clearInsertedItems()
                            setUngroupedItems(emptyList())
                            insertFavoriteIfNeeded()
                            adsNeedInit = true
                        }
                    } else {
                        insertFavoriteIfNeeded()
                    }
                }
                is Section.FetchEvent.ItemEmitted -> {
                    var alreadyGrouped = false
                    if (!restoring) {
                        // Outside restoring, an item whose source URL matches a page item is
                        // skipped. While restoring, pages are rebuilt, so it is kept.
                        if (groupedItems.any { it.hasSameSourceUrl(e.item) }) {
                            alreadyGrouped = true
                        }
                    }
                    if (sentFetchStarted) {
                        if (!section.isItemHidden(e.item) && !alreadyGrouped) {
                            addUngroupedItem(e.item)
                        }
                    }
                }
                is Section.FetchEvent.FetchError -> restoring = false
                is Section.FetchEvent.FetchEnded -> {
                    // If the start event was missed, all of the section's items are paginated at
                    // once.
                    if (!sentFetchStarted) {
                        if (!e.isLoadMore) {
                            groups = listOf(headerGroup)
                            adsNeedInit = true
                        }
                        setUngroupedItems(section.items)
                        paginatorLog.debug { "Paginating at the end, because we missed the fetch_started" }
                        refillGroups()
                    }
                    // With favorites enabled, the cover replaces the first page. When items
                    // remain, a one-item or placeholder cover is forced.
                    if (favoriteEnabled && !isFirstPageGroup() && !restoring) {
                        replaceHeaderGroup(ungroupedItems.isNotEmpty())
                    }
                    if (section.isStandalone) {
                        refillGroups(1)
                        if (groups.contains(headerGroup)) {
                            groups = groups - headerGroup
                        }
                    } else {
                        fetchMoreIfNeeded(currentPage)
                    }
                    // Open the preselected first item right away
                    val activity = getActivity()
                    val firstItem = section.items.firstOrNull()
                    val validItem = firstItem?.toValidItem()
                    // The preselected first item opens at most once. A standalone section with
                    // only that item closes its activity afterwards.
                    if (activity != null && validItem != null && firstItem?.preselected == true && !preselectedItemOpened) {
                        preselectedItemOpened = true
                        FlipboardManager.instance.postOnMainThread {
                            ItemOpener.openFeedItem(validItem, section, adManager.pagesSinceLastAd, activity, true, null, originalNavFrom)
                            activity.overridePendingTransition(0, 0)
                            if (section.items.size == 1 && section.isStandalone) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.FetchEvent.FetchIdle -> {
                    FetchIdleReporter.report(section.tocSection, section.remoteId, favoriteEnabled)
                }
                is Section.FetchEvent.MetadataProcessed -> {}
            }
        }
    }

    /**
     * Appends the loading header when it is absent and reports whether it did. Note that it
     * appends the loading header, not a favorite cover.
     */
    fun insertFavoriteIfNeeded(): Boolean {
        var inserted = false
        if (!groups.contains(headerGroup)) {
            groups = groups + headerGroup
            inserted = true
        }
        return inserted
    }

    /**
     * Reports the landing to adManager, tries a full-page ad and the follow cards, lays out more
     * pages, and logs the end of the feed once.
     */
    fun onLandedOnPage(newLandedPage: Int) {
        paginatorLog.debug { "Landed on page $newLandedPage" }

        val group = groups.getOrNull(newLandedPage)
        if (group != null) {
            // The ad on a page comes from, in order: the page's ad holder, its first ad item, or
            // its franchise item.
            var ad: Ad? = group.ad?.ad
            if (ad == null) {
                ad = group.items.firstOrNull { it.flintAd != null }?.flintAd
            }
            if (ad == null) {
                ad = group.franchiseMeta?.item?.flintAd
            }
            paginatorLog.debug { "Ad here: ${ad?.ad_id}" }
            adManager.onPageLanded(newLandedPage, ad, group.items.size, getActivity(), null, groups) { seenAd ->
                usageTracker.addViewedAd(seenAd)
                // Non-native ads are counted at their own page index, native ones at the landed
                // page. Example: index 9 with the last ad at 4 gives 4 pages between; a minimum of
                // 3 gives a drift of 1.
                val realIndex = if (!seenAd.isNative()) seenAd.page else newLandedPage
                val pagesBetween: Int = realIndex - adManager.lastPlacedPageIndex - 1
                val drift = pagesBetween - seenAd.min_items_before_shown
                UsageHelper.trackAdPlacement(section, realIndex, seenAd.position - 1, drift, seenAd)
                AdManager2.LOG.debug {
                    "Ad placement usage event: Ad ${seenAd.position - 1} " +
                            "(${seenAd.ad_type} - ${seenAd.item?.type}) at index $realIndex, " +
                            "contentPagesSinceLastAd: $pagesBetween, " +
                            " minPagesBeforeShown: ${seenAd.min_items_before_shown}, drift: $drift"
                }
            }
        }
        placeFullPageAd()

        // Topic follow card for US English
        val isUsFeedTopicCard = !FlipboardManager.instance.isRestrictedBuild && !FlipboardManager.instance.isTablet() &&
                Locale.getDefault().language == Locale.US.language
        if (isUsFeedTopicCard) {
            insertTopicCard(newLandedPage)
        }

        // Magazine follow card for US and Canada
        val isUsFeedMagazineCard = !FlipboardManager.instance.isRestrictedBuild && !FlipboardManager.instance.isTablet() &&
            with(Locale.getDefault().displayName) {
                this == Locale.US.displayName || this == Locale.CANADA.displayName
            }
        if (isUsFeedMagazineCard) {
            insertMagazineCard(newLandedPage)
        }

        refillGroups()
        // Logged once, when the last page is reached with nothing left to lay out in a section
        // that is not activity-paged.
        if (!endOfFeedLogged && newLandedPage == groups.size - 1 && ungroupedItems.isEmpty() && !section.isActivityPaged) {
            val event = UsageHelper.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event[UsageEvent.CommonEventData.page_num] = groups.size
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event[UsageEvent.CommonEventData.section_id] = section.meta.rootTopic
            }
            event[UsageEvent.CommonEventData.method] = if (!section.isEnabled) "tap_to_reload" else "never_load_more"
            event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.user.sections.count { !it.isCoverStories }
            event[UsageEvent.CommonEventData.tap_count] = section.items.size
            event.submit()
            endOfFeedLogged = true
        }
    }

    /**
     * @param force pick a new group even if there isn't enough items to fill the cover group.
     */
    @Synchronized
    private fun replaceHeaderGroup(force: Boolean) {
        // Replaces the first page, so groups must not be empty when a cover is picked.
        pickCoverGroup(force)?.let { coverGroup ->
            val newGroups = groups.toMutableList()
            newGroups[0] = coverGroup
            groups = newGroups
        }
    }

    /**
     * The ad is handled on the main thread. Any earlier pending ad is replaced, then both native
     * and full-page placement are tried.
     */
    @Synchronized
    private fun onAdReceived(it: AdHolder) {
        paginatorLog.debug { "Got ad: $it.ad" }
        FlipboardManager.instance.postOnMainThread {
            pendingAd = it
            placeAd()
            placeFullPageAd()
        }
    }

    /**
     * Places a single-item page after the current page. Example: on page 3 with an ad at 4, the
     * item goes to 5; only one ad page is skipped.
     */
    @Synchronized
    fun insertItemAfterCurrent(insertedItem: FeedItem) {
        var idx = currentPage + 1
        if (idx < groups.size) {
            // Insert below an ad that follows the current page
            if (groups[idx].pageType != Group.PageType.AD) {
                if (groups[idx].items?.firstOrNull()?.flintAd != null) {
                    idx++
                }
            } else {
                idx++
            }
        }
        val group = Group(section, GroupLayoutPlanner.defaultTemplate, insertedItem, Group.PageType.REGULAR)
        val newGroups = groups.toMutableList()
        newGroups.add(idx, group)
        groups = newGroups
    }

    /**
     * Removes only pages whose franchise item has this id, then fills the gap and shows a toast.
     */
    @Synchronized
    fun hideItem(id: String) {
        groups = groups.filter { group -> id != group.franchiseMeta?.item?.id }
        refillGroups()
        getActivity()?.let {
            ToastHelper.show(it, it.getString(R.string.hidden_item_text_hidden))
        }
    }

    /**
     * Only affects pages the user has flipped past (index ≤ currentPage - 1), and not the page of
     * the last placed ad. Example: on page 5, a group at 3 qualifies.
     */
    @Synchronized
    fun removeAdGroup(group: Group) {
        val groupIndex = groups.indexOf(group)
        val previousPage = currentPage - 1
        if (groupIndex >= 0 && previousPage >= groupIndex && groupIndex != adManager.lastPlacedPageIndex) {
            if (group.items.any { it.isAdWithWebView() }) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Removing ad after flipping away. Group has ${group.items.size} items")
                // Shared pages are rebuilt without their web-view ads, using the first template
                // with the right item count. If no template matches, the page is dropped and the
                // error reported.
                if (group.items.size != 1) {
                    // remove ad item from the group
                    val newGroupItems = group.items.filter { !it.isAdWithWebView() }
                    val newTemplate = PageTemplates.templates.firstOrNull {
                        it.numberOfItems == newGroupItems.size
                    }
                    if (newTemplate == null) {
                        CrashReporter.recordNonFatal(IllegalStateException("Couldn't find template for group with ${newGroupItems.size} items"))
                        groups = groups - group
                    } else {
                        groups = groups.map {
                            if (it === group) {
                                Group(section, newTemplate, newGroupItems, group.pagebox, true, displayWidth, displayHeight, false)
                            } else {
                                it
                            }
                        }
                    }
                } else {
                    groups = groups - group
                }

                // The web views are destroyed after the page update, using the removed group's
                // original items.
                group.items.filter { it.isAdWithWebView() }.forEach {
                    it.getAdHolder()?.let { it.destroyAdWebView() }
                }
            }
        }
    }

    /** Boolean property delegate that fetches an ad whenever it is set to true. */
    inner class AdFetchTrigger(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        /**
         * The new value is stored before fetchAd runs, because fetchAd reads these properties.
         */
        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            if (value) {
                fetchAd()
            }
        }
    }

    companion object {
        /**
         * A cover item must be a post or a storyboard section, pass FeedItemFilter, and not be
         * hidden in the section.
         */
        fun isFavoriteCoverCandidate(section: Section, item: FeedItem): Boolean {
            return (item.isPost || item.isStoryboardSection()) && FeedItemFilter.isValid(item) && !section.isItemHidden(item)
        }
    }
}
