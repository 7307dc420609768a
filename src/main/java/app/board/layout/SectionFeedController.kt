/*
 * Builds and drives one vertically scrolling section feed page: the constructor assembles the view
 * tree (optional action bar, a RecyclerView wrapped with swipe refresh, optional letterbox frame)
 * and wires a PackageFeedAdapter to an AdManager. onCreate must run next; it registers the
 * section's SectionTracker in the shared SectionState and subscribes to section fetch events, app
 * background events, hide/mute events, consent events and scroll callbacks. Section fetch events
 * flow through handleSectionEvent into the adapter, while scrolling advances lastSeenPosition and
 * drift, which in turn drive ad requests in updateVisibleViews and ad placement logging.
 * setVisible toggles usage tracking between resume/enter and pause/view logging, and onDestroy
 * cancels ads and disposes every subscription collected in disposables.
 */
package app.board.layout

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.vast.AdOptions
import app.res.R
import app.util.AppUtils
import app.util.ScreenUtil
import app.toolbox.state.AppStateHelper
import app.util.rx.ObserverAdapter
import app.usage.FeedItemUsageLogger
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.BaseActivity
import flipboard.activities.MuteActivity
import flipboard.app.PrivacyHelper
import flipboard.flip.FlipAnimator
import flipboard.gui.ActionPopupMenu
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardMenus
import flipboard.gui.board.BoardPageController
import flipboard.gui.board.showEditMenu
import flipboard.gui.followers.FollowersView
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionSourcesSheet
import flipboard.gui.section.SectionTracker
import flipboard.io.FavoritesManager
import flipboard.model.Ad
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.NglFeedConfig
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AppPrefs
import flipboard.service.ConfigSettings
import flipboard.service.AdManager2
import flipboard.io.SectionCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.SectionUpdatePrompter
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.FeedItemUtil
import flipboard.util.FlipLogger
import flipboard.util.NavigationHelper
import flipboard.util.ActivityUtils
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.EmptyDialogFragment as ThanksCompletedEvent
import flipboard.util.ThanksManager as ThanksHelper
import io.reactivex.disposables.Disposable
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicReference

class SectionFeedController(
        val activity: BaseActivity,
        val model: SectionState,
        val section: Section,
        navFrom: String,
        private val showActionBar: Boolean,
        private val isCarousel: Boolean,
        private val hasSpacing: Boolean = false,
        private val spacing: Int = 0,
        private val parentSection: Section? = null,
        private val secondarySection: Section? = null,
        private val initialItem: FeedItem? = null,
        noActionBar: Boolean = false) : BoardPageController {

    /**
     * Reassigned by markBackground and by syncSectionState (from model.navFrom), so later usage
     * logs report where the next visit came from.
     */
    private var navFrom = navFrom
    /**
     * Changes only through setVisible; idle-scroll bookkeeping and onResume refreshes happen only
     * while it is true.
     */
    private var visible = false
    /**
     * Set when an ad request is skipped because privacy consent is pending; the consent bus
     * subscription clears it and retries the ad request.
     */
    private var waitingForConsent = false
    /**
     * Number of feed items counted since the most recent ad came into view; reset to 0 when a new
     * ad is seen or a non-load-more fetch starts, and passed to requestAdFromDfp.
     */
    private var drift = 0
    /**
     * Becomes true on the first FetchStarted; until then emitted items are not added one by one,
     * and FetchEnded adds all of section.items in bulk instead.
     */
    private var initialLoadDone = false
    private val disposables = mutableListOf<Disposable>()
    private val adManager: AdManager
    private val feedConfig: NglFeedConfig?
    private val viewTracker: ViewTracker
    /**
     * Screen width in pixels, read once in the constructor and handed to the adapter.
     */
    private val screenMetrics: Int
    /**
     * Height available to feed items. Example for a carousel with a 2000 px screen, 100 px title
     * bar, 16 px spacing and 150 px bottom nav: 2000 - 100 - 16 - 150 = 1734 px.
     */
    private val viewportHeight: Int
    private val layoutManager: LinearLayoutManager
    private val adapter: PackageFeedAdapter
    private val contentView: ActivePageRecyclerViewWrapper
    @SuppressLint("InflateParams")
    private val actionBar: SectionActionBar?
    private val contentLayout: LinearLayout
    private val rootView: View
    /**
     * Highest adapter position known to have been on screen; -1 means nothing seen yet. Only grows
     * while scrolling down, and is reset to -1 when a fresh (non-load-more) fetch starts.
     */
    private var lastSeenPosition: Int = 0
    /**
     * First visible adapter position, used by scrollToFirstPage and as the lower bound when
     * placing ads.
     */
    private var firstVisibleIndex: Int = 0
    private val recyclerView: RecyclerView
    private val swipeRefresh: SwipeRefreshLayout
    /**
     * Snapshot of the items that were on screen at the last updateCurrentItems call.
     */
    internal val currentItems = ArrayList<PackageItem>()
    /**
     * Same object as section; returned by getCurrentSection.
     */
    private val sectionSnapshot: Section = section

    /**
     * Routes user actions from the adapter's item views and the action bar to navigation, menus
     * and social actions. Actions that take the user away from the page for sharing or opening an
     * item set model.flags[section], so syncSectionState pauses the tracker instead of logging a
     * section view.
     */
    private val actionListener: SectionActionListener = object : SectionActionListener {
        override fun showOverflowMenu(anchorView: View) {
            // Branches are tried in order; a section that is none of dynamic feed, magazine
            // target, board or topic gets no menu.
            if (section.meta.dynamicFeed) {
                val popupMenu = ActionPopupMenu(activity, anchorView)
                popupMenu.addItem(R.string.hide_permanently) { FavoritesManager.optOutCarousel(section) }
                popupMenu.show()
            } else if (section.isMagazineTarget) {
                val magazine = FlipboardManager.instance.user.getMagazineByTarget(section.meta.magazineTarget)
                // No menu is shown when the current user has no magazine for this target.
                if (magazine != null) showEditMenu(activity, section, magazine,
                        UsageEvent.MethodEventData.overflow_menu, "home_carousel")
            } else if (section.isBoard) {
                BoardMenus.showBoardMenu(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
            } else if (section.isTopic) {
                BoardMenus.showTopicMenu(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
            }
        }

        override fun onShareRequested(navFrom: String) {
            model.flags[section] = true
            SocialActions.shareSection(activity, section, navFrom)
        }

        override fun onProfileMetric(metricType: String) {
            // Unrecognized metric types do nothing.
            when (metricType) {
                "packageCount" -> {
                    val userId = section.userId
                    // Without a user id there is no package list to open, so the tap is ignored.
                    if (userId != null) {
                        SectionLauncher.of("flipboard/list/package/$userId").launch(activity, "profile")
                    }
                }
                "magazineCount" -> NavigationHelper.openMagazines(activity, section, "profile")
                "follower" -> {
                    val bottomSheetDialog = BottomSheetDialog(activity)
                    bottomSheetDialog.setContentView(
                            FollowersView(activity, section.userId!!, section.userName).getView())
                    bottomSheetDialog.show()
                }
                "favorite" -> NavigationHelper.openFavorites(activity, section.userId, "profile")
            }
        }

        override fun onMagazineCoverClicked() {
            NavigationHelper.openCover(activity, section.remoteId, "magazine_cover")
        }

        override fun onMuteClicked() {
            activity.startForResult(
                    Intent(activity, MuteActivity::class.java),
                    23423
            ) { _: Int, _: Int, _: Intent? -> adapter.refreshBlockedItems() }
        }

        override fun onLayoutClicked() {
            BoardActions.showBoardSheet(activity, section, UsageEvent.MethodEventData.cover, "layout")
        }

        override fun onItemClicked(item: ValidItem<FeedItem>, itemView: View) {
            // Every click counts as a tap, even when the section then shows a roadblock instead of
            // opening the item.
            model.viewHolders[section]?.let {
                it.addTapCount(1)
            }
            if (section.meta.noAccess) {
                ThanksHelper.showRoadblock(activity, section.remoteId, "layout")
            } else {
                // Opening a section link starts a new section page, so only other items mark this
                // section as paused for syncSectionState.
                if (item !is SectionLinkItem) {
                    model.flags[section] = true
                }
                ItemOpener.openFeedItem(item, section, 0, activity, false, itemView, "layout")
            }
        }

        override fun onLinkClicked(link: ValidSectionLink, navFrom: String?) {
            SectionLauncher.of(link).launch(activity, navFrom ?: "layout")
        }

        override fun onAudioClicked(audioItem: AudioItem<FeedItem>) {
            val audioManager = FlipboardManager.instance.audioPlayer
            // The same control toggles playback: tapping the item that is already playing pauses
            // it.
            if (audioManager.isPlaying(audioItem)) {
                audioManager.pause()
            } else {
                audioManager.play(audioItem, section)
            }
        }

        override fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem) {
            SocialActions.toggleLike(activity, section, item, itemForLikes, "layout")
        }

        override fun onItemShare(item: FeedItem, itemView: View) {
            SocialActions.shareItem(activity, item, section, "layout")
        }

        override fun onOverflowClicked(item: FeedItem, overflowButton: View,
                                       itemView: View, tooltipEligible: Boolean, inListView: Boolean) {
            FeedItemMenus.showOverflowMenu(activity, overflowButton, item, section, itemView, getRootView(),
                    R.attr.backgroundDefault, inListView, tooltipEligible, true)
        }

        override fun onItemTapped(item: FeedItem) {
            SocialActions.openComments(item, section, activity, "layout_item", false)
        }

        override fun onFlipRequested(navFrom: String) {
            SocialActions.fetchAndOpenSection(activity, section, navFrom)
        }

        override fun onGroupItemClicked(groupItem: FranchiseItem<FeedItem>) {
            val title = groupItem.title
            val optOutSectionLink = groupItem.legacyItem.optOutSectionLink
            // Hiding needs both a title and an opt-out link; if either is missing the click is
            // ignored.
            if (title != null && optOutSectionLink != null) {
                BoardActions.hideFranchise(activity, section, groupItem.legacyItem, optOutSectionLink, title)
            }
        }

        override fun onRefresh() {
            // Loads the next page; the resulting FetchStarted carries isLoadMore, so
            // handleSectionEvent keeps existing items and ads.
            SectionRefresher.loadMore(section)
        }
    }

    init {
        // The AdManager calls back into this controller for the ad prep value, the currently
        // placed ads and ad placement, so those methods read adapter state that exists only after
        // the adapter is assigned below.
        adManager = AdManager(activity, false, requestOptions = AdOptions(false, true, true, true), adPrepFrame = ::getAdPrep,
                getAds = ::getPlacedAds, tryToPlaceAd = ::tryToPlaceAd)
        feedConfig = section.nglFeedConfig
        viewTracker = ViewTracker(activity, adManager)
        screenMetrics = ScreenUtil.getScreenWidth()
        // Carousels lose the carousel title bar, the optional spacing border and the bottom nav;
        // full pages lose only the package action bar.
        viewportHeight = if (isCarousel) {
            val carouselTitleBarHeight = activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            val carouselBoarderHeight = if (hasSpacing) spacing else 0
            ScreenUtil.getHeight(activity) - carouselTitleBarHeight - carouselBoarderHeight -
                    activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
        } else {
            ScreenUtil.getHeight(activity) - activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
        }

        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = PackageFeedAdapter(activity, layoutManager, adManager, section, actionListener,
                viewTracker, feedConfig, isCarousel, screenMetrics, viewportHeight)

        contentView = ActivePageRecyclerViewWrapper(activity)
        var bar: SectionActionBar? = null

        // Only full, non-carousel pages get their own action bar.
        if (!isCarousel && !noActionBar) {
            bar = SectionActionBar(activity)
            val backClick = BackNavigationAction(bar, this)
            bar.backButton.setOnClickListener(PushAwareBackClickListener(backClick, this))
            bar.flipboardButton.setOnClickListener(BackClickListener(backClick))

            // Simple sections have no sources sheet, so the drop arrow is hidden and the title is
            // left without a click handler.
            if (FeedItemUtil.isSimpleSection(section)) {
                bar.sectionTitleDropArrow.visibility = View.GONE
            } else {
                bar.sectionTitleView.setOnClickListener {
                    SectionSourcesSheet(activity, section).show()
                }
            }

            bar.shareButton.setOnClickListener{ actionListener.onShareRequested("layout_nav_bar") }
            bar.flipButton.setOnClickListener{ actionListener.onFlipRequested("layout_nav_bar") }
            bar.flipComposeButton.setOnClickListener {
                FeedItemUsageLogger.log(section.usageType, "flip_compose").submit()
                NavigationHelper.openProfile(activity, section.meta.profileSectionLink, section.remoteId)
            }

            bar.setNavFrom("layout")
            bar.bindSection(section, showActionBar)
        }

        actionBar = bar

        contentLayout = LinearLayout(activity).apply {
            setBackgroundColor(AppUtils.getColor(activity, R.attr.backgroundDefault))
            orientation = LinearLayout.VERTICAL

            // The bar gets the fixed action bar height; the content view below fills the rest.
            if (bar != null) {
                addView(bar, LinearLayout.LayoutParams.MATCH_PARENT,
                        activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
            }

            val contentLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

            // Carousels leave room at the top for the carousel title bar drawn above the list.
            contentLayoutParams.topMargin = if (isCarousel) resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) else 0
            addView(contentView, contentLayoutParams)
        }

        // In letterbox mode the content is centered in a frame at a fixed maximum width over a
        // letterbox background; otherwise the linear layout itself is the root.
        rootView = if (FlipboardManager.instance.isLetterboxed) {
            val layout = FrameLayout(activity)
            layout.setBackgroundColor(AppUtils.getColor(activity, R.attr.packageLetterboxBackground))
            val contentLayoutParams = FrameLayout.LayoutParams(
                    activity.resources.getDimensionPixelSize(R.dimen.package_max_width),
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            layout.addView(contentLayout, contentLayoutParams)
            layout
        } else {
            contentLayout
        }

        // -1 marks both positions as unknown until the list has been laid out.
        lastSeenPosition = -1
        firstVisibleIndex = -1

        val rv = contentView.recyclerView
        rv.layoutManager = layoutManager
        rv.adapter = adapter

        // Extra spacing decoration is added before the adapter's divider decoration.
        if (hasSpacing) {
            rv.addItemDecoration(GridSpacingDecoration(1, spacing))
        }
        rv.addItemDecoration(adapter.dividerDecoration)

        // Snap scrolling is gated behind a developer setting.
        val snapScrollingEnabled = AppPrefs.prefs.getBoolean("pref_key_enable_snap_scrolling", false)

        if (snapScrollingEnabled) {
            // Snaps only to children whose view type the adapter reports as full page.
            PageSnapHelper { child: View ->
                PackageFeedAdapter.isFullPage(layoutManager.getItemViewType(child))
            }.attach(rv)
        }

        // Positions can only be read after layout; if layout has already happened they are read
        // now, otherwise on the first layout pass.
        if (ViewCompat.isLaidOut(rv) && !rv.isLayoutRequested) {
            if (lastSeenPosition == -1) lastSeenPosition = layoutManager.findLastVisibleItemPosition()
            firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
        } else {
            rv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Removed first so the listener runs only once.
                    v.removeOnLayoutChangeListener(this)
                    // A position already recorded is not overwritten.
                    if (lastSeenPosition == -1) lastSeenPosition = layoutManager.findLastVisibleItemPosition()
                    firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
                }
            })
        }

        recyclerView = rv

        val srl = contentView.swipeRefreshLayout
        // Standalone sections cannot be pulled to refresh.
        if (section.isStandalone) {
            srl.isEnabled = false
        }
        srl.setColorSchemeResources(R.color.brand_red)
        srl.setOnRefreshListener { SectionRefresher.refresh(section, false) }
        if (hasSpacing) {
            // Shifts the pull-to-refresh indicator down by the spacing so it clears the carousel
            // border.
            srl.setProgressViewOffset(false, spacing,
                    activity.resources.getDimensionPixelSize(R.dimen.home_carousel_pull_to_refresh_offset) + spacing)
        }
        swipeRefresh = srl
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Register a usage tracker for this section once its page is created
        model.viewHolders[section] = SectionTracker(true, isCarousel, parentSection, secondarySection, initialItem)
        contentView.init()

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Work is done once scrolling settles, and only for the visible page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && visible) {
                    updateCurrentItems(adapter.getOnScreenItems())
                    saveItems(adapter.getVisibleItems(5))
                    val item = adapter.item
                    // Saves the adapter's current item id as the restore point; stores null when
                    // there is none.
                    model.lastSeenItemIds[section] = item?.id
                    item?.let {
                        if (logger.isEnabled) {
                            Log.d(if (logger == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${logger.name}",
                                    "[${section.title}] save position at item: ${it.id} - ${(it.legacyItem as FeedItem).title}")
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls that reveal positions past lastSeenPosition count as new
                // content.
                if (dy > 0) {
                    val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
                    if (lastVisibleIndex > lastSeenPosition) {

                        // log usage for every ad that came into view
                        val lps = adManager.getNextAd(lastSeenPosition, false, lastVisibleIndex, true)
                        for (ah in lps.values) {
                            val ad = ah.ad
                            model.viewHolders[section]?.incrementViewCount()

                            // A placeholder "no-ad" is reported with a SKIPPED event using its
                            // impression tracking URLs.
                            if (ad.ad_type == "no-ad") {
                                adManager.logAdClick(ah.ad, ah.ad.impression_tracking_urls, AdManager2.AdEvent.SKIPPED)
                            }
                            // findAdHolder throws if the holder has no ad item in the adapter.
                            val adItem = findAdHolder(ah)
                            val currentAdIndex = indexOfAd(adItem)
                            val drift = adItem.drift
                            // Ad positions are 1-based: position 5 was meant for index 4.
                            val intendedIndex = ah.ad.position - 1
                            FeedItemUsageLogger.logAdPlacement(section, currentAdIndex, intendedIndex, drift, ah.ad)
                            if (logger.isEnabled) {
                                Log.d(if (logger == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${logger.name}",
                                        "Ad placement usage event: Ad ${ad.position - 1} at index $currentAdIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift")
                            }
                        }
                        // The highest adapter position of the ads just seen, or -1 when none came
                        // into view.
                        val so = lps.keys.maxOrNull() ?: -1
                        if (so > -1) {
                            drift = 0
                        }
                        // add the items passed since the last seen position to the drift
                        val removed = adapter.items.subList(
                                (Math.max(so, lastSeenPosition) + 1).coerceAtMost(lastVisibleIndex), lastVisibleIndex + 1)
                        drift += removed.countAllItems()
                        lastSeenPosition = lastVisibleIndex
                        // New content was revealed, so another ad request may be made for the new
                        // position and drift.
                        updateVisibleViews()
                    }
                    firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        // When the app goes to the background, the view is logged if tracking started and ads from
        // the last seen position on are cancelled and removed from the adapter.
        disposables.add(ActivityUtils.bindTo(AppStateHelper.events
                .filter { it.isBackground }
                .doOnNext {
                    val sectionHolder = model.viewHolders[section]
                    if (sectionHolder != null && sectionHolder.isStarted()) {
                        model.viewHolders[section]?.logSectionViewed(section, navFrom)
                    }
                    val placedAdIndices = adManager.cancelAds(lastSeenPosition)
                    adapter.removeAds(placedAdIndices)
                }, recyclerView).subscribe())

        // Hidden items are removed individually; a muted source may affect many items, so blocked
        // items are reloaded instead.
        disposables.add(ActivityUtils.bindTo(AppUtils.observeOnMain(FlipboardManager.instance.user.hideBus.events())
                .doOnNext { ev ->
                    if (ev is UserSession.ItemHiddenEvent) {
                        adapter.removeItem(ev.item, ev.titleResId)
                    } else if (ev is UserSession.SourceMutedEvent) {
                        adapter.refreshBlockedItems()
                    }
                }, rootView).subscribeWith(ObserverAdapter()))

        // Time reported for this section's remote id is added to its tracker as sub-activity time.
        disposables.add(ActivityUtils.bindTo(SectionTracker.registry.events()
                .filter { it.remoteId == section.remoteId }
                .doOnNext { e ->
                    model.viewHolders[section]?.let {
                        it.addSubActivitiesTime(e.duration)
                    }
                }, recyclerView).subscribe())

        // Every live fetch event of the section goes through handleSectionEvent on the main
        // thread.
        disposables.add(ActivityUtils.bindTo(AppUtils.observeOnMain(section.itemEventBus.events())
                .doOnNext {
                    if (it is Section.FetchEvent.FetchStarted) {
                        // a new fetch invalidates the saved scroll position
                        model.lastSeenItemIds.remove(section)
                    }

                    handleSectionEvent(it)
                }
                .doOnError { e: Throwable ->
                    swipeRefresh.isRefreshing = false
                    ShareUtil.showSnackbar(getRootView(), activity, R.string.something_wrong_error_message, Snackbar.LENGTH_SHORT)
                    CrashReporter.recordNonFatal(e, "Error occurred during NGL feed processing")
                }, rootView).subscribeWith(ObserverAdapter()))

        // Only sections whose service is "thanks" reload when a completion event arrives.
        if (section.service == "thanks") {
            disposables.add(ActivityUtils.bindTo(AppUtils.observeOnMain(ThanksHelper.getThanksEvents().events())
                    .doOnNext {
                        if (it is ThanksCompletedEvent) {
                            SectionRefresher.refresh(section, false)
                        }
                    }, recyclerView).subscribe())
        }

        val lastSeen = model.lastSeenItemIds[section]
        // No saved position: the section is refreshed and the spinner shows while refresh reports
        // that it started.
        if (lastSeen == null && !section.isStandalone) {
            // Standalone sections are not refreshed here.
            swipeRefresh.isRefreshing = SectionRefresher.refresh(section, false)
        } else {
            if (logger.isEnabled) {
                Log.d(if (logger == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${logger.name}",
                        "[${section.title}] try restore position at item: $lastSeen")
            }

            // With a saved position, the section's existing items are replayed through
            // handleSectionEvent, and once the replay ends the list scrolls to the saved item.
            disposables.add(ActivityUtils.bindTo(AppUtils.observeOnMain(section.getExistingItems())
                    .doOnNext { evt ->
                        handleSectionEvent(evt)
                        if (lastSeen != null && evt is Section.FetchEvent.FetchEnded) {
                            val pos = adapter.indexOfItemId(lastSeen)
                            if (logger.isEnabled) {
                                Log.d(if (logger == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${logger.name}",
                                        "[${section.title}] item found; restoring position to: $lastSeen")
                            }
                            recyclerView.scrollToPosition(pos)
                        }
                    }, rootView).subscribeWith(ObserverAdapter()))
        }

        // Consent events are handled only if an ad request was deferred; the flag is cleared
        // before retrying so one event triggers one retry.
        disposables.add(AppUtils.subscribeOnIo(PrivacyHelper.consentBus.events())
                .doOnNext {
                    if (waitingForConsent) {
                        val adLogger = AdManager2.LOG
                        if (adLogger.isEnabled) {
                            Log.d(if (adLogger == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${adLogger.name}",
                                    "[${section.title}] consent ready is called, fetch an Ad")
                        }
                        waitingForConsent = false
                        updateVisibleViews()
                    }
                }
                .doOnError { it.printStackTrace() }
                .subscribe())
    }

    override fun onResume() {
        // Tracking resumes only when this page is the visible one.
        if (visible) refreshItems()
    }

    override fun onDestroy() {
        // Cancels ads from the last seen position, then every remaining ad, before releasing all
        // subscriptions.
        adManager.cancelAds(lastSeenPosition)
        adManager.cancelAllAds()
        for (d in disposables) {
            d.dispose()
        }
    }

    /**
     * A developer preference can override the configured ad prep value. Example: "3" gives 3, "0"
     * gives 0, a missing value becomes -1 and falls back to the config. A non-numeric string makes
     * parseInt throw NumberFormatException.
     */
    private fun getAdPrep(): Int {
        val s = AppUtils.getString(AppPrefs.prefs, "pref_key_override_ngl_ad_prep_value")
        val overrideValue = Integer.parseInt(s ?: "-1")
        return if (overrideValue > -1) overrideValue else ConfigSettings.instance.AdPrepNGL
    }

    /**
     * Maps adapter position to ad holder for each ad item, sorted by position; for ads at 4 and 12
     * the result is {4, 12}.
     */
    private fun getPlacedAds(): TreeMap<Int, AdManager2.AdHolder> {
        return adapter.items.mapIndexedNotNull { i, item ->
            ((item as? AdItem2<*>)?.adHolder as? AdManager2.AdHolder)?.let { i to it }
        }.toMap(TreeMap())
    }

    /**
     * Runs when the page becomes invisible. If the user left through a share or an opened item,
     * the tracker is paused and the flag cleared; otherwise the view is logged and navFrom is
     * taken from the shared model for the next visit.
     */
    private fun syncSectionState() {
        if (model.flags[section] == true) {
            model.viewHolders[section]?.pause()
            model.flags[section] = false
        } else {
            model.viewHolders[section]?.logSectionViewed(section, navFrom)
            navFrom = model.navFrom
        }
    }


    /**
     * A tracker that already started is resumed; otherwise a section enter is logged. The
     * on-screen items and the first five visible items are then recorded.
     */
    private fun refreshItems() {
        val sectionHolder = model.viewHolders[section]
        if (sectionHolder != null && sectionHolder.isStarted()) {
            model.viewHolders[section]?.resume()
        } else {
            model.viewHolders[section]?.logSectionEnter(section, navFrom)
        }
        updateCurrentItems(adapter.getOnScreenItems())
        saveItems(adapter.getVisibleItems(5))
    }

    override fun getCurrentItems(): List<FeedItem> {
        return adapter.getOnScreenItems().toFeedItems()
    }

    override fun scrollToFirstPage() {
        // Far down the feed the list first jumps to position 10; from index 40 it jumps to 10 and
        // then smooth-scrolls, from index 8 it only smooth-scrolls.
        if (firstVisibleIndex > 10) {
            recyclerView.scrollToPosition(10) // jump near the top first so the smooth scroll stays short
        }
        // Posted so the smooth scroll starts after the jump has been laid out.
        recyclerView.post { recyclerView.smoothScrollToPosition(0) }
    }

    fun markBackground() {
        navFrom = "background"
    }

    fun getRootView(): View {
        return rootView
    }

    override fun saveState(): Bundle? {
        return null
    }

    override fun getCurrentSection(): Section {
        return sectionSnapshot
    }

    override fun setVisible(active: Boolean, isUserInteraction: Boolean) {
        // Repeated calls with the same value do nothing, so each state change is logged once.
        if (visible != active) {
            visible = active
            FlipAnimator.setFlipped(rootView, active)
            if (active) {
                refreshItems()
            } else {
                syncSectionState()
            }
        }
    }

    override fun isOnFirstPage(): Boolean {
        // True at the top, and also when no item is fully visible or the list is empty, since the
        // layout manager then returns -1.
        return layoutManager.findFirstCompletelyVisibleItemPosition() <= 0
    }

    private fun tryToPlaceAd(ah: AdManager2.AdHolder) {
        // The lambda given to placeAd records the placement with the AdManager; when the ad has
        // neither a backup ad nor an impression reason, a forced ad request follows and a
        // "brand_safety_ad_dropped" analytics event is logged.
        adapter.placeAd(ah, firstVisibleIndex, lastSeenPosition, contentView.floatingViewCoordinator) {
            adManager.recordPlacement(ah, section, contentView.floatingViewCoordinator)
            if (ah.backupAd == null && ah.ad.impressionReason == null) {
                // no replacement for this ad, fetch a new ad right away
                AdManager2.LOG.info("> Replace it with a new Ad, fetch a new ad right away ...")

                updateVisibleViews(true)

                val bundle = Bundle()
                bundle.putString("content", ah.ad.sub_type)
                bundle.putString("content_type", ah.ad.item?.type ?: "")
                bundle.putString("method", "brand_safety_retry")
                FlipboardManager.instance.analytics.logEvent("brand_safety_ad_dropped", bundle)
            }
        }
    }

    fun addOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    fun removeOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    /**
     * Precondition: an ad item holding this exact holder must be in the adapter, or first throws
     * NoSuchElementException.
     */
    private fun findAdHolder(ah: AdManager2.AdHolder): AdItem2<*> {
        return adapter.items
                .filterIsInstance<AdItem2<*>>()
                .first { it.adHolder == ah }
    }

    private fun updateVisibleViews(forceRefresh: Boolean = false) {

        // Simple sections never request ads.
        if (FeedItemUtil.isSimpleSection(section)) {
            return
        }

        val adAssetWidth = recyclerView.width
        val adAssetHeight  = recyclerView.height
        // Width and height are 0 before the list is laid out; no request is made until then.
        if (adAssetWidth > 0 && adAssetHeight > 0) {

            // While consent is pending, the request is deferred and the consent subscription in
            // onCreate retries it.
            if (PrivacyHelper.isPrivate()) {
                val adLogger = AdManager2.LOG
                if (adLogger.isEnabled) {
                    Log.d(if (adLogger == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${adLogger.name}",
                            "[${section.title}] Waiting for CCPA Consent to fetch ads")
                }
                waitingForConsent = true
                return
            }

            // Sizes go out in dp, and the height excludes the thick divider. Example: 1800 px tall
            // with a 24 px divider requests 1776 px converted to dp.
            adManager.requestAdFromDfp(
                section,
                section.remoteId,
                ScreenUtil.pxToDp(adAssetWidth, activity),
                ScreenUtil.pxToDp(adAssetHeight - adapter.thickDividerHeight, activity),
                lastSeenPosition,
                drift,
                activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
                contentView.floatingViewCoordinator,
                ::getBrandSafetyTagsAndKeywords,
                forceRefresh
            )
        }
    }

    /**
     * Example: for items [feed, carousel, feed, ad] the ad's index is 1. Returns -1 if the ad item
     * is not in the adapter.
     */
    private fun indexOfAd(s: AdItem2<*>): Int {
        // index of the ad among the ads and carousels in the feed
        return adapter.items
                .filter { item ->
                    (item is CarouselItem) ||
                    (item is AdItem2<*>) ||
                    (item is AdCarouselContent)
                }
                .indexOf(s)
    }

    private fun handleSectionEvent(it: Section.FetchEvent) {
        when (it) {
            is Section.FetchEvent.FetchStarted -> {
                // Marks that live events are flowing, so later ItemEmitted events add items one by
                // one.
                initialLoadDone = true
                // A full refresh clears the adapter, cancels ads, resets the scroll and drift
                // bookkeeping, clears floating views and resets the AdManager; load-more keeps all
                // of this.
                if (!it.isLoadMore) {
                    adapter.reset()
                    adManager.cancelAds(lastSeenPosition)
                    lastSeenPosition = -1
                    drift = 0
                    contentView.floatingViewCoordinator.clear()

                    adManager.reset()
                }
            }
            is Section.FetchEvent.MetadataProcessed -> {
                // Magazine targets re-read their magazine after metadata arrives, before the
                // action bar is rebound to the updated section.
                if (section.isMagazineTarget) {
                    section.refreshMagazine()
                }

                actionBar?.bindSection(section, showActionBar)
            }
            is Section.FetchEvent.ItemEmitted -> {
                // Before any FetchStarted has been seen, emitted items only turn on the spinner;
                // they are added in bulk at FetchEnded.
                if (!initialLoadDone) {
                    swipeRefresh.isRefreshing = true
                } else {
                    // Items that cannot be converted to a valid item are skipped.
                    val feedItem = it.item.toValidItem()
                    if (feedItem != null) {
                        adapter.addItem(feedItem)
                    }
                }
            }
            is Section.FetchEvent.FetchEnded -> {
                swipeRefresh.isRefreshing = false
                // Covers events that arrive without a FetchStarted: every item currently in the
                // section is added at once.
                if (!initialLoadDone) {
                    section.items.forEach { item ->
                        val feedItem = item.toValidItem()
                        if (feedItem != null) {
                            adapter.addItem(feedItem)
                        }
                    }
                }

                val item = section.items.lastOrNull()?.toValidItem()
                // A preselected last item is opened at once, without a transition, unless the
                // model is already navigating.
                if (item != null && (item.legacyItem as FeedItem).preselected && !model.isNavigating) {
                    model.setVisible(true)
                    ItemOpener.openFeedItem(item, section, 0, activity, true, null, model.navFrom)
                    activity.overridePendingTransition(0, 0)
                    // A standalone section holding only that one item closes its activity, since
                    // the opened item replaces it.
                    if (section.items.size == 1 && section.isStandalone) {
                        activity.finish()

                    }
                }

                if (section.isMagazine) {
                    adapter.updateMagazineItems()
                }

                // The on-screen snapshot is refreshed only for the visible page, but the first
                // five visible items are recorded in both cases.
                if (visible) {
                    updateCurrentItems(adapter.getOnScreenItems())
                }
                saveItems(adapter.getVisibleItems(5))
            }
            is Section.FetchEvent.FetchError -> {
                swipeRefresh.isRefreshing = false
            }
            is Section.FetchEvent.FetchIdle -> {
                // Idle fetches let the update prompter decide whether to prompt for this service
                // and remote id.
                SectionUpdatePrompter.prompt(section.service, section.remoteId, isCarousel)
            }
            else -> {}
        }
    }

    private fun updateCurrentItems(items: List<PackageItem>) {
        // One counter is shared by the updaters of every carousel in the list, and its final value
        // (0 if null) is added to the tracker as carousel flips.
        val carouselIndex = AtomicReference<Int?>(0)
        items.forEach { item ->
            when (item) {
                is AdCarouselContent,
                is CarouselItem -> {
                    item.forEachContentItem(SectionItemUpdater(item, this, carouselIndex))
                }
                is SpacerItem -> {
                    // A spacer on screen marks that the end of the feed was reached.
                    model.viewHolders[section]?.setReachedEndOfFeed(true)
                }
                else -> {}
            }
        }
        model.viewHolders[section]?.addCarouselFlipCount(carouselIndex.get() ?: 0)
        // The snapshot is replaced wholesale, not merged.
        currentItems.clear()
        currentItems.addAll(items)
    }

    private fun getBrandSafetyTagsAndKeywords(visibleItemsOnly: Boolean): Pair<Set<String>, Set<String>> {
        // Uses lastSeenPosition to limit which items contribute tags and keywords.
        return adapter.getBrandSafetyTags(lastSeenPosition, visibleItemsOnly)
    }

    private fun saveItems(items: List<PackageItem>) {
        val feedItems = items.toFeedItems()
        // Writes the section cache to disk only when the given items contain at least one feed
        // item.
        if (feedItems.isNotEmpty()) SectionCache.saveItemsToDisk(section, true)
    }

    /**
     * Callbacks used by the adapter's item views and the action bar; implemented by actionListener
     * above.
     */
    interface SectionActionListener {

        fun onRefresh()

        fun onItemClicked(item: ValidItem<FeedItem>, itemView: View)

        fun onItemTapped(item: FeedItem)

        fun onLinkClicked(link: ValidSectionLink, navFrom: String? = null)

        fun onAudioClicked(audioItem: AudioItem<FeedItem>)

        fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem)

        fun onItemShare(item: FeedItem, itemView: View)

        fun onOverflowClicked(item: FeedItem, overflowButton: View,
                              itemView: View, tooltipEligible: Boolean, inListView: Boolean)

        fun onGroupItemClicked(groupItem: FranchiseItem<FeedItem>)

        fun onShareRequested(navFrom: String)

        fun onFlipRequested(navFrom: String)

        fun onProfileMetric(metricType: String)

        fun showOverflowMenu(anchorView: View)

        fun onMagazineCoverClicked()

        fun onMuteClicked()

        fun onLayoutClicked()
    }

    interface AdActionListener {
        fun onAdShown(ad: Ad)
        fun onAdViewed(ad: Ad, view: View)
        fun onAdDismissed(ad: Ad)
        fun onAdTapped(ad: Ad)
    }

    /**
     * State shared across section pages, with most maps keyed by Section so several controllers
     * can share one instance.
     */
    interface SectionState {
        fun setVisible(visible: Boolean)

        val isNavigating: Boolean

        /**
         * Saved restore point per section: cleared when a new fetch starts, written when scrolling
         * goes idle and read in onCreate.
         */
        val lastSeenItemIds: MutableMap<Section, String?>

        /**
         * True when the user left the section by sharing or opening an item; syncSectionState
         * reads and clears it.
         */
        val flags: MutableMap<Section, Boolean>

        var navFrom: String

        /**
         * Tracker per section, registered in onCreate and used for all usage logging here.
         */
        val viewHolders: MutableMap<Section, SectionTracker>
    }

    companion object {
        /**
         * Debug messages are written only when this logger is enabled; a main logger uses the bare
         * tag, any other appends its name.
         */
        private val logger = FlipLogger.getOrCreate("curated package")
    }
}
