/*
 * Builds and runs the page-flipping screen for one section. The constructor creates a Paginator
 * and a FlipView. On tablets the FlipView flips horizontally and has a SectionScrubber; on phones
 * it is a bare vertical FlipView. onCreate must run next: it creates the SectionPagerAdapter,
 * restores saved paginator state and page index, and attaches the pull header and footer. It also
 * subscribes to section, app-state, lifecycle and user events, keeping those Disposables for
 * onDestroy. Visibility changes call resumeSection and pauseSection, and the loadRequested flag
 * pairs each section-enter log with one section-viewed log. Item taps open the item, and toolbar
 * menu ids dispatch to social, search, edit and settings actions.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import app.resources.R
import app.util.getColorCompat
import app.util.observeOnMain
import app.toolbox.state.AppStateEvent
import app.toolbox.state.AppStateHelper
import app.usage.FeedItemUsageLogger
import com.trello.rxlifecycle2.android.ActivityEvent
import flipboard.activities.BaseActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipAnimator
import flipboard.flip.FlipView
import flipboard.gui.board.BoardPageController
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.showEditMenu
import flipboard.gui.board.SectionSwitcher
import flipboard.gui.community.CommunityPrompts
import flipboard.home.SearchFragment
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.UserService
import flipboard.model.ValidSectionLink
import flipboard.model.toValidItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardAccountHelper
import flipboard.service.FlipboardManager
import flipboard.service.PageLogger
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.FlipLogger
import flipboard.util.NavigationHelper
import flipboard.util.SocialActions
import flipboard.util.ActivityUtils
import flipboard.util.bindTo
import flipboard.util.ShareUtil
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Controller for a section. Shows the section's pages in a FlipView and takes care of data
 * loading.
 */
class SectionView(
    private val originalNavFrom: String,
    private val fromSection: Section? = null,
    trackedSection: Section?,
    item: FeedItem?,
    private val isMagazineView: Boolean,
    private val section: Section,
    private val sectionLinks: List<ValidSectionLink>? = null,
    private val onLinkSelected: ((ValidSectionLink) -> Unit)? = null,
    private val showLoadMore: Boolean,
    private val pullToRefreshEnabled: Boolean,
    private val isHidden: Boolean,
    skipSectionCovers: Boolean,
    private val trackUsage: Boolean = false,
    private var isVisible: Boolean,
    private val getActivity: () -> BaseActivity?
) : BoardPageController, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * Pushes its groups into the adapter through the callback. That callback reads adapter at call
     * time, so any groups emitted before onCreate assigns adapter are dropped.
     */
    private val presenter: Paginator
    /**
     * Assigned in init together with flipView; null selects the phone layout, and every later use
     * goes through a safe call.
     */
    private val scrubber: SectionScrubber? // on tablets only
    val contentView: View // the outermost view for this view controller

    /**
     * Collects this section's usage figures: flip and tap counts, sub-activity time, enter and
     * viewed logs, and pause/resume. It is shared with the Paginator and the adapter.
     */
    private val pageState: SectionTracker = SectionTracker(
        reportSuccess = trackUsage,
        targetSection = fromSection,
        currentSection = trackedSection,
        feedItem = item)
    /**
     * The same instance is given to the Paginator, fed on each item tap in onClick, and told to
     * cancel pending work on every setVisible call.
     */
    private val clickTracker = SimilarArticles()

    /**
     * Source label used for the enter and viewed logs. pauseSection resets it to originalNavFrom,
     * and an app backgrounding sets it to "background".
     */
    private var navFrom: String = originalNavFrom
    private val flipView: FlipView
    /**
     * Stays null until onCreate runs with a live activity, so methods that read it must tolerate
     * null.
     */
    private var adapter: SectionPagerAdapter? = null
    /**
     * Same object as flipView; both names are used interchangeably.
     */
    val pager: FlipView
    /**
     * True between resumeSection and pauseSection. It gates the app-state reactions and the final
     * pause in onDestroy.
     */
    private var isActive: Boolean = false
    private val disposables = mutableListOf<Disposable>()
    /**
     * True while a section-enter has been logged but not yet matched by a viewed log.
     * compareAndSet keeps repeated resumes or foreground events from logging twice.
     */
    private val loadRequested = AtomicBoolean(false)
    /**
     * Kept as fields so onDestroy can remove exactly the instances that were registered.
     */
    private val onPageStateChanged: (FlipView.State) -> Unit
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val currentSection: Section

    init {
        // The groups lambda captures this, not adapter, so it picks up the adapter assigned later
        // in onCreate.
        presenter = Paginator(section, { this.adapter?.setGroups(it) }, skipSectionCovers, getActivity, trackUsage, similarArticleHandler = clickTracker, usageTracker = pageState, originalNavFrom = originalNavFrom)
        // Construction requires a live activity; without one the constructor throws.
        val activity = getActivity() ?: throw IllegalStateException("Activity must not be null when creating SectionViewPresenter")

        // On tablets the page and the scrubber stay in sync both ways. A page change moves the
        // scrubber, scrubbing jumps without animation, and the two labels animate to the first or
        // last page.
        if (FlipboardManager.instance.isTablet()) {
            val view = View.inflate(activity, R.layout.section_with_scrubber, null)
            val flipView: FlipView = view.findViewById<View>(R.id.section_view_flipview) as FlipView
            val scrubber = view.findViewById<SectionScrubber>(R.id.section_view_scrubber)
            flipView.setOrientation(FlipView.Orientation.HORIZONTAL)
            flipView.addOnPageChangedListener { page, _ -> scrubber.setPosition(page) }
            scrubber.setScrubberListener(object : SectionScrubber.ScrubberListener { override fun onPageChanged(newPosition: Int) = flipView.setCurrentPage(newPosition, false); override fun onScrubFinished() {} })
            scrubber.setLeftLabelClick(View.OnClickListener { flipView.setCurrentPage(0, true) })
            // The last index is computed as count - 1 at click time. Example: with 8 pages it goes
            // to page 7; the click does nothing while adapter is null.
            scrubber.setRightLabelClick(View.OnClickListener { adapter?.run { flipView.setCurrentPage(count - 1, true) } })
            this.flipView = flipView
            this.scrubber = scrubber
            contentView = view
        } else {
            val sectionFlipView = FlipView(activity)
            sectionFlipView.setOrientation(FlipView.Orientation.VERTICAL)
            sectionFlipView.id = R.id.section_flip_view
            this.flipView = sectionFlipView
            this.scrubber = null
            contentView = sectionFlipView
        }
        // Local non-null copy captured by the listeners below.
        val flipView = this.flipView
        // Only for tracked cover-story sections: waits for a layout pass where the paginator
        // reports its first page group. It then records the home-feed trace attributes on the main
        // thread exactly once, because of take(1).
        if (trackUsage && section.isCoverStories) {
            RxView.layoutChanges(flipView)
                    .filter { presenter.isFirstPageGroup() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .doOnEach {
                        HomeCarouselActivity.setHomeFeedTrace {
                            putAttribute("content_source", presenter.navSource)
                            putAttribute("ui_type", "Bottom Nav")
                            putAttribute("favorite_count", FavoritesManager.favoritesCount().toString())
                        }
                    }
                    .subscribe()
        }
        flipView.offscreenPageLimit = 2
        pager = flipView

        // Reports the landed page only when a flip settles to IDLE, not on every intermediate page
        // change.
        onPageStateChanged = {
            if (it == FlipView.State.IDLE) {
                presenter.onLandedOnPage(flipView.currentPageIndex)
            }
        }
        flipView.addStateChangedListener(onPageStateChanged)
        // Runs on every page change. It updates the paginator's current page, counts one flip and
        // logs the page. On reaching index 1 it shows the group-magazine prompt, but only if the
        // section has at least one item that is not a section cover.
        flipView.addOnPageChangedListener { pageIndex, _ ->
            presenter.setCurrentPage(pageIndex)
            pageState.addFlipCount(1)
            PageLogger.log(pageIndex, presenter.groups)
            if (pageIndex == 1) {
                if (section.items.any { !it.isSectionCover }) {
                    GroupMagazineInvites.showGroupMagazinePrompt(ActivityUtils.getActivity(flipView), section)
                }
            }
        }
        // Passes the FlipView's current size to the paginator on each global layout. The listener
        // is registered in onCreate and removed in onDestroy.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            presenter.setDisplaySize(flipView.width, flipView.height)
        }
        currentSection = section
    }

    /**
     * Marks the section active and entered, then logs an enter if none is pending.
     */
    private fun resumeSection() {
        isActive = true
        presenter.entered = true
        loadSection()
    }

    /**
     * Logs the pending viewed event under the current navFrom, then restores navFrom to
     * originalNavFrom.
     */
    private fun pauseSection() {
        presenter.entered = false
        isActive = false
        setNavFrom(originalNavFrom)
    }


    /**
     * Logs a section enter only if none is pending; a second call before setNavFrom does nothing.
     */
    private fun loadSection() {
        if (loadRequested.compareAndSet(false, true)) {
            pageState.logSectionEnter(section, navFrom)
        }
    }

    /**
     * Acts only while an enter is pending. It logs viewed under the old label, then switches the
     * label; otherwise m2 is discarded. Example: enter logged as "home", app backgrounds → viewed
     * logged as "home", navFrom becomes "background", and the next foreground logs an enter as
     * "background".
     */
    private fun setNavFrom(m2: String) {
        if (loadRequested.compareAndSet(true, false)) {
            pageState.logSectionViewed(section, navFrom)
            navFrom = m2
        }
    }

    /**
     * Used as the refresh click in the adapter. Cover stories never open anything. Community
     * sections open the fast section switcher; all other sections show the sources sheet with the
     * given links.
     */
    private fun openSectionSwitcher() {
        if (!section.isCoverStories) {
            getActivity()?.apply {
                if (section.isCommunity) {
                    SectionSwitcher.open(this, section, "fast_section_switcher")
                } else {
                    SectionSourcesSheet(this, section, fromSection, sectionLinks, onLinkSelected).show()
                }
            }
        }
    }

    /**
     * Ignores taps while the app is blocked. The view's tag must hold a non-cover FeedItem for the
     * tap to proceed.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.instance.isBlocked) {
            return
        }
        val tag = view.tag as FeedItem?
        if (tag == null || tag.isSectionCover) {
            // Debug output uses the plain tag for the main logger and appends the logger's name
            // for any other logger.
            val logger = sectionLogger
            if (logger.isEnabled) {
                Log.d(if (logger === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + logger.name,
                        "View had a null tag or item is section cover, can't handle click")
            }
            return
        }
        val s1 = section
        // Proceeds only when an activity exists and the tag converts to a valid item. After
        // opening it, it loads similar articles, counts one tap, and reports clicks for the parent
        // group's flint ad and its DFP custom template ad.
        getActivity()?.let {
            tag.toValidItem()?.let {  item ->
                ItemOpener.openFeedItem(item, s1, presenter.getAdManager().pagesSinceLastAd, it, false, view, "layout")
                clickTracker.loadSimilarArticles(tag, presenter)
                pageState.addTapCount(1)
                tag.parentGroup?.flintAd?.let {
                    AdManager2.logAdClick("collection", it.click_tracking_urls, it, FlipboardManager.instance.isDfpEnabled())
                }
                tag.parentGroup?.getDfpNativeCustomTemplateAd()?.performClick("collection")
            }
        }
    }

    /**
     * Every step needs the activity; if there is none, nothing is wired and adapter stays null.
     */
    override fun onCreate(bundle: Bundle?) {
        val onRefreshClick = View.OnClickListener { openSectionSwitcher() }
        getActivity()?.let { activity ->
            val pagerAdapter = SectionPagerAdapter(activity, section, fromSection, sectionLinks, onLinkSelected,
                    this, this, onRefreshClick, { pageState.addFlipCount(1) }, navFrom = navFrom, isMagazineView = isMagazineView, showLoadMore = showLoadMore, isHidden = isHidden, pageState = pageState, trackUsage = trackUsage, groups = { presenter.removeAdGroup(it) })
            // Assigned before restoreState so that any groups the paginator pushes from here on
            // reach the adapter.
            adapter = pagerAdapter


            // Nested paginator state written by saveState; a breadcrumb marks restores in crash
            // reports.
            val bundle1 = bundle?.getBundle("paginator")
            if (bundle1 != null) {
                FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId)
            }
            // Called even when there is no saved state, with a null bundle.
            presenter.restoreState(bundle1)
            // The adapter must be attached before the saved index is applied, because the index is
            // checked against the adapter's count.
            flipView.setAdapter(pagerAdapter)
            if (bundle != null) {
                val i2 = bundle.getInt("section_page_index")
                // Example: a saved index of 5 with 5 pages fails the check. It is recorded as
                // non-fatal, and the pager stays on its default page.
                if (pagerAdapter.count > i2 && i2 >= 0) {
                    flipView.currentPageIndex = i2
                } else {
                    CrashReporter.recordNonFatal(IllegalStateException("Restored page index doesn't exist"), "Index was $i2, but adapter size was ${pagerAdapter.count}")
                }
            }
            // The header arms a refresh once the pull amount exceeds 0.9. Releasing past that
            // point refreshes the section from the network path with false as the flag.
            if (pullToRefreshEnabled) {
                val header = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, pager, false) as PullToRefreshPage
                pager.setHeaderView(header, object : FlipView.PullListener {
                    override fun onFlipping(f1: Float) {
                        header.willRefresh = f1 > 0.9f
                    }

                    override fun onFlipped(f1: Float) {
                        if (f1 > 0.9f) {
                            SectionRefresher.refresh(section, false)
                        }
                    }
                })
            }

            // The load-more footer is used unless the config value is "disabled". Releasing it
            // past 0.9 loads more, and flips forward one page when the paginator inserted a
            // favorite. Otherwise a plain grey spacer footer with no listener is used.
            if (FlipboardManager.instance.getConfigService("flipboard").pullToLoadMore != "disabled") {
                val footer = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, pager, false) as PullToRefreshPage
                footer.setStateNotOverFlipTextId(R.string.flip_up_to_load_more)
                footer.setStateOverFlipTextId(R.string.release_to_load_more)
                pager.setFooterView(footer, object : FlipView.PullListener {
                    override fun onFlipping(f1: Float) {
                        footer.willRefresh = f1 > 0.9f
                    }

                    override fun onFlipped(f1: Float) {
                        if (f1 > 0.9f) {
                            SectionRefresher.loadMore(section)
                            if (presenter.insertFavoriteIfNeeded()) {
                                pager.setCurrentPage(pager.currentPageIndex + 1, true)
                            }
                        }
                    }
                })
            } else {
                val spacer = View(activity)
                spacer.setBackgroundColor(getColorCompat(activity, R.color.header_grey))
                pager.setFooterView(spacer, null)
            }

            // on the tablet, set up the scrubber
            scrubber?.setNumberOfPages(pagerAdapter.count)
            // Keeps the scrubber's page count equal to the adapter count after each data change;
            // no-op on phones.
            pagerAdapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.run { setNumberOfPages(pagerAdapter.count) }
                }
            })
            pager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            // Starts the invite-acceptance flow when this section receives an invite. The stream
            // is bound to the activity as well as disposed in onDestroy.
            disposables.add(section.sectionChangedObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindTo(activity)
                    .subscribe {
                        if (it is Section.InviteEvent.InviteReceived) {
                            GroupMagazineInvites.handleInviteAcceptance(activity, section, it.invite)
                        }
                    })
            // App-state events matter only while active. Foreground logs a fresh enter; background
            // logs viewed and relabels navFrom to "background".
            disposables.add(AppStateHelper.events.observeOnMain()
                    .doOnNext {
                        if (isActive) {
                            when (it) {
                                is AppStateEvent.Foreground -> loadSection()
                                is AppStateEvent.Background -> setNavFrom("background")
                            }
                        }
                    }.subscribe())

            // If visible at creation, the section resumes at once; otherwise it waits for
            // setVisible.
            if (isVisible) {
                resumeSection()
                FlipAnimator.setFlipped(contentView, isVisible)
            }

            // Mirrors activity pause and resume into pageState.
            activity.lifecycle().doOnNext {
                when (it) {
                    ActivityEvent.PAUSE -> pageState.pause()
                    ActivityEvent.RESUME -> pageState.resume()
                    else -> {}
                }
            }.subscribe()?.let { disposables.add(it) }

            // Adds sub-activity durations to this section's tracker, matched by remoteId.
            SectionTracker.registry.events().filter { it.remoteId == section.remoteId }
                    .doOnNext {
                        pageState.addSubActivitiesTime(it.duration)
                    }.subscribe()?.let { disposables.add(it) }

            // Removes hidden group items from the paginator by id. Non-group items, or items
            // without an id, are ignored.
            FlipboardManager.instance.user.hideBus.events().doOnNext {
                if (it is UserSession.ItemHiddenEvent) {
                    if (it.item.isGroup) {
                        it.item.id?.let { presenter.hideItem(it) }
                    }
                }
            }.subscribe()?.let { disposables.add(it) }

            // Shows the up-to-date snackbar only for events about this section; the stream is also
            // bound to contentView.
            Section.sectionEventsBus.events().bindTo(contentView)
                    .filter { it is Section.UpToDate }
                    .doOnNext {
                        if (section == it.section) {
                            ShareUtil.showSnackbar(contentView, activity, R.string.your_feed_is_up_to_date, -1)
                        }
                    }.subscribe()?.let { disposables.add(it) }

        }
    }

    /**
     * Unregisters the listeners and disposes every stored subscription. If still active, it then
     * pauses, so a pending enter still gets its viewed log.
     */
    override fun onDestroy() {
        presenter.destroy()
        pager.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        pager.removeStateChangedListener(onPageStateChanged)
        disposables.forEach { it.dispose() }
        disposables.clear()
        if (isActive) {
            pauseSection()
        }
    }

    /**
     * Returns true for each handled menu id and false for unknown ids, letting the toolbar fall
     * through.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == R.id.section_to_top) {
            flipView.setCurrentPage(0, true)
        } else if (itemId == R.id.section_flip_into) {
            getActivity()?.let { SocialActions.fetchAndOpenSection(it, section, "layout") }
        } else if (itemId == R.id.menu_flip_compose) {
            // The compose event is submitted before any checks, so it is logged even when a prompt
            // stops the action.
            val tracker = FeedItemUsageLogger.createTracker(section.feedType, "flip_compose")
            tracker.submit()
            val activity = getActivity()

            if (activity != null) {
                var service: UserService? = null
                // Community posting is gated in this order: non-members get the community prompt,
                // private profiles get the update prompt, and an unconfirmed email on the
                // "flipboard" account gets the confirm prompt. Each returns true without
                // navigating. If there is no such account, the email check is skipped.
                if (section.isCommunity) {
                    val userSession = FlipboardManager.instance.user
                    val account = userSession.findAccount("flipboard")
                    if (account != null) {
                        service = account.userService
                    }
                    if (!section.meta.isMember) {
                        CommunityPrompts.show(activity, section, "flip_compose")
                        return true
                    } else if (userSession.privateProfile) {
                        FlipboardAccountHelper.UpdatePrompter.promptFor(activity, "post")
                        return true
                    }
                    if (service != null && !service.confirmedEmail) {
                        FlipboardAccountHelper.UpdatePrompter.promptToConfirmEmail(activity, section.remoteId, section.displayTitle, service.email, "post", "flip_compose")
                        return true
                    }
                }

                // Non-community sections, and community sections that pass the checks, go straight
                // to profile navigation.
                NavigationHelper.navigateToProfile(activity, section.meta.profileSectionLink, section.remoteId)
            }
        } else if (itemId == R.id.section_open_search) {
            getActivity()?.let { SearchFragment(null).show(it.supportFragmentManager, "search") }
        } else if (itemId == R.id.section_edit_magazine) {
            // The edit menu opens only when the user owns a magazine whose id matches this
            // section's remoteId.
            getActivity()?.let { activity -> FlipboardManager.instance.user.getMagazineById(section.remoteId)?.let { showEditMenu(activity, section, it, UsageEvent.MethodEventData.overflow_menu, "layout") } }
        } else if (itemId == R.id.section_remove_self_as_contributor) {
            getActivity()?.let {  activity -> GroupMagazineInvites.removeSelfFromContributors(activity, section) }
        } else if (itemId == R.id.section_block_user_toggle) {
            getActivity()?.let {  activity -> SocialActions.toggleBlockUser(section, activity) }
        } else if (itemId == R.id.section_report_user) {
            // Reporting needs the section's userId; without it nothing happens.
            getActivity()?.let { activity ->
                section.userId?.let {
                    SocialActions.ModerationActions
                            .showReportUserDialog(activity, it, section.meta.authorUsername, section)
                }
            }
        } else if (itemId == R.id.section_mute_user) {
            getActivity()?.let { activity ->
                section.meta.profileSectionLink?.let { SocialActions.confirmMuteUser(activity, it) }
            }
        } else if (itemId == R.id.section_share_section) {
            getActivity()?.let { activity ->
                SocialActions.shareSection(activity, section, "layout")
            }
        } else if (itemId == R.id.section_item_prominence_override) {
            getActivity()?.let { activity ->
                val i = Intent(activity, SettingsDensityActivity::class.java)
                i.putExtra("extra_section_id", section.remoteId)
                activity.startActivity(i)
            }
        } else {
            return false
        }
        return true
    }


    //region BoardPageController
    override fun onResume() {
    }

    /**
     * Index 0, or a negative index before any page exists, counts as the first page.
     */
    override fun isOnFirstPage(): Boolean {
        return pager.currentPageIndex <= 0
    }

    override fun getCurrentSection(): Section {
        return this.currentSection
    }

    /**
     * Returns the items of the group at the current index. It returns null when the adapter or its
     * groups are missing, or when the index is out of range.
     */
    override fun getCurrentItems(): List<FeedItem>? {
        val e1 = adapter ?: return null
        return (e1.groups)?.getOrNull(pager.currentPageIndex)?.items
    }

    override fun scrollToFirstPage() {
        pager.setCurrentPage(0, true)
    }

    /**
     * Acts only on a real change. Unless immediate, it also resumes or pauses, so an immediate
     * change flips the view without logging enter or viewed. clickTracker.cancelPending runs on
     * every call.
     */
    override fun setVisible(visible: Boolean, immediate: Boolean) {
        if (this.isVisible != visible) {
            this.isVisible = visible
            FlipAnimator.setFlipped(contentView, visible)
            if (!immediate) {
                if (visible) {
                    resumeSection()
                } else {
                    pauseSection()
                }
            }
        }
        clickTracker.cancelPending(visible)
    }

    /**
     * The breadcrumb is always added. State is saved only when the paginator has regular pages,
     * otherwise null is returned; the keys match those read in onCreate.
     */
    override fun saveState(): Bundle? {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + section.remoteId)
        if (presenter.hasRegularPages()) {
            val bundle = Bundle()
            bundle.putBundle("paginator", presenter.saveState())
            bundle.putInt("section_page_index", flipView.currentPageIndex)
            return bundle
        }
        return null
    }

    //endregion

}
