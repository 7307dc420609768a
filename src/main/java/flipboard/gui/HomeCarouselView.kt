/*
 * Builds the home carousel screen: a ViewPager of the user's favorite sections, followed by a
 * create-board page, backed by a CarouselPagerAdapter. Favorites are fetched on an IO thread by
 * loadSections and handed to the adapter on the main thread, which then picks the current page. A
 * SectionsUpdated event triggers a reload, and after that reload any scroll recorded when a board
 * was just created is played. saveState writes the section id, a timestamp and an optional
 * feed-page bundle; the constructor reads them back only when they are recent enough. A
 * locked-scroll mode, used during onboarding, drives automatic scrolling and prompts after a board
 * is created.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.usage.UsageTracker
import app.resources.R
import app.toolbox.Format
import app.util.MathUtil.clamp
import app.util.observeOnMain
import app.util.rx.SimpleObserver
import app.toolbox.state.AppStateEvent
import app.toolbox.state.AppStateHelper
import app.util.subscribeOnIo
import flipboard.activities.BaseActivity
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselPagerAdapter
import flipboard.gui.board.FavoritesFullAlert
import flipboard.gui.board.FavoritesReorderDialog
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.inviteToContribute
import flipboard.gui.board.showCreateMagazineDialog
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesException
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.fetchBoardFor
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLogin
import flipboard.util.ActivityUtils
import flipboard.util.FirstLaunchManager
import flipboard.util.OnboardingState
import flipboard.util.ShareUtil
import io.reactivex.Observable

/**
 * The host activity supplies lifecycle binding and dialogs, and the model keeps the filter and nav
 * title across pages. The bundle is the saved state written by saveState, or null on a fresh
 * start.
 */
class HomeCarouselView(internal val activity: BaseActivity, model: HomeCarouselActivity.HomeCarouselViewModel,
                       bundle: Bundle?) : Restorable {
    /**
     * Assigned to contentView at the very end of init and returned by getView.
     */
    private val rootView: View
    /**
     * Inflated with a null parent, so the layout's root params are not resolved against any
     * container; the lint suppression covers that call.
     */
    @SuppressLint("InflateParams")
    private val contentView: View
    private val viewPager: HomeCarouselViewPager
    private val headerWrapper: View
    private val titleSlider: SlidingTitleLayout
    private val editHomeButton: View
    private val carouselAdapter: CarouselPagerAdapter
    /**
     * Nothing in this class assigns it. runPendingAction invokes it at most once per assignment
     * and then clears it.
     */
    internal var pendingAction: (() -> Unit)? = null
    /**
     * Set only through lockViewPager. While true, back presses are not consumed, loadSections
     * completion starts the automatic scroll, board creation tracks activation, and the
     * add-magazine prompt is allowed.
     */
    private var lockScroll = false
    /**
     * Becomes true once the locked-mode automatic scroll has started, so that scroll runs at most
     * once per instance.
     */
    private var initialLoadPending = false
    /**
     * Written when addFavorite emits after board creation. It is consumed and cleared by
     * applyPendingSectionScroll after the next SectionsUpdated reload.
     */
    private var pendingSectionScroll: NewlyAddedSection? = null
    /**
     * Stays false until the first fetch emits. Until then, page selections leave the model's
     * filter and nav title untouched.
     */
    private var sectionsLoaded = false
    /**
     * True between a restoreState call and the next refresh call, so each of the two acts only
     * once per pair.
     */
    private var isInitialEntree = false
    /**
     * Set on each background event and consumed by the next foreground event.
     */
    private var shouldRefresh = false

    /**
     * canPersonalize decides whether applyPendingSectionScroll opens the board sheet or goes
     * straight to the add-magazine prompt.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
        viewPager = contentView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = contentView.findViewById(R.id.home_carousel_header_wrapper)
        titleSlider = contentView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = contentView.findViewById(R.id.home_carousel_header_edit_home)
        var initialSectionId: String? = null
        var presenterState: Pair<Int, Bundle>? = null
        if (bundle != null) {
            // A missing key reads as 0, so the check below then compares the device's whole uptime
            // against the age limit.
            val timestamp = bundle.getLong("saved_section_id_timestamp")
            // Both sides are in milliseconds since boot. With a limit of 300 seconds, state saved
            // 200,000 ms ago is restored, but state saved 400,000 ms ago is dropped.
            if (SystemClock.elapsedRealtime() - timestamp < ConfigSettings.instance.MaxStateRestoreAgeSeconds * 1000) {
                initialSectionId = bundle.getString("saved_section_id")
                val presenterBundle = bundle.getBundle(SECTION_PRESENTER)
                if (presenterBundle != null) {
                    // saveState writes the page index only together with the presenter bundle, so
                    // it is read only when that bundle exists.
                    val presenterIndex = bundle.getInt(SECTION_PRESENTER_PAGE)
                    presenterState = Pair(presenterIndex, presenterBundle)
                }
            }
        }
        /**
         * Tracks which view is on top, so bringToFront runs only when the fade state actually
         * changes; the lambda below captures and updates it.
         */
        var headerOnFront = true
        /**
         * Three callbacks: header alpha on scroll, board creation from a tapped topic, and
         * swapping z-order between the header and the pager when the pager fades.
         */
        carouselAdapter = CarouselPagerAdapter(activity, model, viewPager, titleSlider,
                this::onScrollPositionChanged,
                { topicInfo -> createBoardFromTopic(topicInfo) },
                { shouldfadeViewPager ->
                    if (!shouldfadeViewPager && !headerOnFront) {
                        headerWrapper.bringToFront()
                        headerOnFront = true
                    } else if (shouldfadeViewPager && headerOnFront) {
                        viewPager.bringToFront()
                        headerOnFront = false
                    }
                })
        /**
         * The restored feed-page state is handed over before the adapter is attached to the pager.
         */
        carouselAdapter.setPendingState(presenterState)
        viewPager.adapter = carouselAdapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        viewPager.setPageMarginDrawable(R.color.white)
        editHomeButton.setOnClickListener {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "edit_home")
            usageEvent.submit()
            FavoritesReorderDialog(activity, UsageEvent.MethodEventData.home_carousel).showDialog()
        }
        /**
         * Posted to the view's queue so it runs after the constructor has returned and the pager
         * already has its adapter.
         */
        contentView.post {
            selectInitialPage(model, initialSectionId)
        }
        val user = FlipboardManager.instance.user
        /**
         * The subscription is bound to the activity through ActivityUtils.bindTo. Only four
         * feedback types produce UI; every other type is ignored.
         */
        ActivityUtils.bindTo(user.feedbackBus.events(), activity).subscribe { feedbackEvent ->
            when (feedbackEvent.type) {
                UserSession.FeedbackType.DISINTEREST, UserSession.FeedbackType.OFF_TOPIC ->
                    ShareUtil.showSnackbarWithCallback(contentView, activity, R.string.thank_you_feedback, null)
                UserSession.FeedbackType.FLAGGED_ITEM ->
                    ShareUtil.showSnackbarWithCallback(contentView, activity, R.string.hidden_item_text_marked_inappropriate, null)
                UserSession.FeedbackType.MUTED_ITEM -> {
                    val title = Format.format(activity.getString(R.string.source_muted_title_format), feedbackEvent.item.sourceDomain)
                    val subtitle = Format.format(activity.getString(R.string.source_muted_subtitle_format), feedbackEvent.item.sourceDomain)
                    EduSheetDialogBuilder.createFromText(activity, title, subtitle, hideable = true).apply {
                        setPrimaryAction(R.string.hint_flip_directions_dismiss)
                        // Undo posts UNMUTED_SOURCE on the same bus, and this subscriber receives
                        // it and ignores it through the else branch.
                        setSecondaryAction(R.string.undo_button) {
                            user.unmuteSourceDomains(listOf(feedbackEvent.item.sourceDomain))
                            user.feedbackBus.post(UserSession.FeedbackEvent(UserSession.FeedbackType.UNMUTED_SOURCE,
                                    feedbackEvent.item))
                        }
                        show()
                    }
                }
                else -> {}
            }
        }
        /**
         * Each SectionsUpdated event reloads favorites without a target section, so the current
         * page is kept by loadSections' rules before any pending scroll is applied.
         */
        ActivityUtils.bindTo(FavoritesManager.events.events(), activity).subscribe { favoriteEvent ->
            if (favoriteEvent is FavoritesManager.FavoritesEvent.SectionsUpdated) {
                loadSections(onSectionsVisibleComplete = { applyPendingSectionScroll() })
            }
        }
        /**
         * On onboarding step 2 the pager starts locked, which enables the automated scroll in
         * loadSections and the prompts that follow.
         */
        if (OnboardingState.step == 2) {
            lockViewPager(true)
        }
        val now = SystemClock.elapsedRealtime()
        /**
         * lastSyncTime lives in the companion, so all instances in the process share it. For
         * example, after a sync at 1,000,000 ms, a new instance at 1,500,000 skips syncing and one
         * at 1,950,000 syncs. When the user is logged out, the time is not updated.
         */
        if (now - lastSyncTime > FETCH_THRESHOLD && FlipboardManager.instance.user.isLoggedIn) {
            FavoritesManager.syncFavorites()
            lastSyncTime = now
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0, so a first selection of page 0 is ignored as no change.
            private var selectedPage: Int = 0

            override fun onPageSelected(position: Int) {
                if (selectedPage != position) {
                    // Hides the page being left. The new page is shown only if the activity is
                    // resumed.
                    carouselAdapter.getFeedPageAt(selectedPage)?.setVisible(false, false)
                    carouselAdapter.getFeedPageAt(position)?.setVisible(activity.isResumed, false)
                    selectedPage = position
                    if (position == 0) {
                        // Reaching the first page while on onboarding step 1 advances the step to
                        // 3.
                        if (OnboardingState.step == 1) {
                            OnboardingState.step = 3
                        }
                    } else if (position == carouselAdapter.getLastPosition()) {
                        // The last position is the create-board page.
                        carouselAdapter.getCreateBoardView()?.trackEnter()
                    }
                    // The first page stores a null nav title, other section pages store their
                    // remote id, and the last page switches the filter to create_board.
                    if (sectionsLoaded) {
                        if (position == carouselAdapter.getLastPosition()) {
                            model.setFilter("create_board")
                            model.navTitle = null
                        } else {
                            model.setFilter("section")
                            val sectionId: String? =
                                    if (position == 0) {
                                        null
                                    } else {
                                        val section = carouselAdapter.getSectionAt(position)
                                        section?.remoteId
                                    }
                            model.navTitle = sectionId
                        }
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        /**
         * Events are matched to this activity by identity. The chain is bound to the activity
         * before subscribing.
         */
        AppStateHelper.events.filter { event -> event.activity === activity }.doOnNext { event ->
            if (event is AppStateEvent.Foreground) {
                // refreshIfReady runs on every foreground. The current feed page is also refreshed
                // only if a background event came first.
                carouselAdapter.refreshIfReady()
                if (shouldRefresh) {
                    carouselAdapter.getFeedPageAt(carouselAdapter.getCurrentPage())?.refresh()
                    shouldRefresh = false
                }
            } else if (event is AppStateEvent.Background) {
                shouldRefresh = true
            }
        }.let { ActivityUtils.bindTo(it, activity) }.subscribe()
        this.rootView = contentView
    }

    override fun getView(): View = rootView

    fun getAdapter(): CarouselPagerAdapter = carouselAdapter

    /**
     * Null on the create-board page or before sections load, or wherever the adapter has no
     * section.
     */
    fun getCurrentSection(): Section? = carouselAdapter.getSectionAt(viewPager.currentItem)

    /**
     * Returns true when the press was consumed. From page 3 scrolled down: the first press scrolls
     * the feed to its first page, the second goes to page 0, and the third returns false. While
     * scroll is locked it always returns false.
     */
    fun onBackPressed(): Boolean {
        if (!lockScroll) {
            val focusedFeedPage = carouselAdapter.getFeedPageAt(carouselAdapter.getCurrentPage())
            if (focusedFeedPage != null && !focusedFeedPage.isOnFirstPage()) {
                focusedFeedPage.scrollToFirstPage()
                return true
            }
            if (viewPager.currentItem != 0) {
                viewPager.currentItem = 0
                return true
            }
        }
        return false
    }

    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    fun getFeedItems(): List<FeedItem>? = carouselAdapter.getCurrentFeedItems()

    /**
     * Returns whatever the adapter reports as the page type at the current pager position.
     */
    fun getCurrentRemoteId(): String {
        return carouselAdapter.getPageType(viewPager.currentItem)
    }

    /**
     * Hides the current feed page once after a restoreState call. Further calls do nothing until
     * restoreState runs again.
     */
    override fun refresh() {
        if (isInitialEntree) {
            isInitialEntree = false
            carouselAdapter.getFeedPageAt(carouselAdapter.getCurrentPage())?.setVisible(false, false)
        }
    }

    /**
     * The state argument is not read. The first call after a refresh logs an entry event with the
     * source and shows the current feed page; repeated calls do nothing.
     */
    override fun restoreState(state: Bundle?, sourceString: String?) {
        if (!isInitialEntree) {
            isInitialEntree = true
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", Bundle().apply { putString("source", sourceString) })
            carouselAdapter.getFeedPageAt(carouselAdapter.getCurrentPage())?.setVisible(true, false)
        }
    }

    /**
     * The section id is null on the create-board page. The timestamp lets the constructor reject
     * stale state. The presenter bundle and its page index are saved only when the feed has
     * scrolled past its first page.
     */
    fun saveState(outState: Bundle) {
        outState.putString("saved_section_id", getCurrentSection()?.remoteId)
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime())
        val page = carouselAdapter.getCurrentPage()
        val feedPage = carouselAdapter.getFeedPageAt(page)
        if (feedPage != null && !feedPage.isOnFirstPage()) {
            outState.putBundle(SECTION_PRESENTER, feedPage.saveState())
            outState.putInt(SECTION_PRESENTER_PAGE, page)
        }
    }

    /**
     * Only a successful result for request code 1338 that carries data is handled.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            val remoteId = data.getStringExtra("magazine_id")
            val addToHomeCarousel = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)
            if (addToHomeCarousel) {
                // Jumping to the create-board page first means the animated scroll then runs from
                // there to the new section's index.
                viewPager.setCurrentItem(carouselAdapter.getLastPosition(), false)
                viewPager.scrollToPage(carouselAdapter.indexOfSection(remoteId!!), PAGE_SCROLL_DURATION)
            }
            if (magazineWasGroup) {
                val magazines = FlipboardManager.instance.user.magazines
                val newMagazine = magazines.firstOrNull { it.remoteid == remoteId }
                if (newMagazine != null) {
                    newMagazine.inviteToContribute(activity, null, "magazine_create")
                }
            }
        }
    }

    /**
     * For the section filter the model's nav title is the target, and null leaves loadSections to
     * keep the current page. For create_board the pager jumps to the last page and no target is
     * passed. Otherwise the saved id is used, or the cover stories id when there is none.
     */
    private fun selectInitialPage(model: HomeCarouselActivity.HomeCarouselViewModel, section: String?) {
        val sectionId: String? = when (model.getFilter()) {
            "section" -> model.navTitle
            "create_board" -> {
                viewPager.setCurrentItem(carouselAdapter.getLastPosition(), false)
                null
            }
            else -> section ?: "auth/flipboard/coverstories"
        }
        loadSections(sectionId)
    }

    /**
     * Page choice after loading follows this order: the requested section if the adapter finds it;
     * else stay on the create-board page if it was showing; else follow the previous section to
     * its new index.
     */
    private fun loadSections(scrollToSectionRemoteId: String? = null, onSectionsVisibleComplete: (() -> Unit)? = null) {
        subscribeOnIo(FavoritesManager.fetchFavorites()).observeOnMain().doOnNext { sections ->
            val wasCreateBoardVisible = carouselAdapter.getCurrentPage() == carouselAdapter.getLastPosition()
            val prevSection = carouselAdapter.getSectionAt(carouselAdapter.getCurrentPage())
            carouselAdapter.setSections(sections)
            sectionsLoaded = true
            if (scrollToSectionRemoteId != null) {
                val index = carouselAdapter.indexOfSection(scrollToSectionRemoteId)
                if (index != PagerAdapter.POSITION_NONE) {
                    viewPager.setCurrentItem(index, false)
                }
            } else if (wasCreateBoardVisible) {
                viewPager.setCurrentItem(carouselAdapter.getLastPosition(), false)
            } else if (prevSection != null) {
                val i = carouselAdapter.indexOfSection(prevSection.remoteId, false)
                // An index outside the new list leaves the pager where it is.
                if (i >= 0 && i < sections.size) {
                    viewPager.setCurrentItem(i, false)
                }
            }
            // Runs after every emission, once the page has been chosen.
            onSectionsVisibleComplete?.invoke()
        }.doOnError { it.printStackTrace() }.doOnComplete {
            // In locked mode the first completion jumps to page 0, then scrolls to the
            // create-board page after PAGE_SCROLL_DELAY.
            if (lockScroll && !initialLoadPending) {
                initialLoadPending = true
                viewPager.setCurrentItem(0, false)
                viewPager.scrollToPage(carouselAdapter.getLastPosition(), PAGE_SCROLL_DURATION, PAGE_SCROLL_DELAY.toLong())
            }
        }.subscribeWith(SimpleObserver<Any>())
    }

    /**
     * Takes one of three paths: prompt for an account when account details are pending, open the
     * create-magazine dialog for a custom board, or otherwise create or build the section and add
     * it to favorites behind a progress dialog.
     */
    internal fun createBoardFromTopic(topicInfo: TopicInfo) {
        if (AccountLogin.hasPendingAccountDetails()) {
            UsageTracker.start(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            EduSheetDialogBuilder.createFromResource(activity, R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines).apply {
                // CreateAccountAction receives this view and the topic.
                setPrimaryAction(R.string.continue_button, CreateAccountAction(this@HomeCarouselView, topicInfo))
                setSecondaryAction(R.string.not_now_button)
                show()
            }
        } else if (topicInfo is BoardsRecyclerView.CustomBoardInfo) {
            showCreateMagazineDialog(activity, true, "home_carousel", topicInfo.remoteid)
        } else {
            val progressDialog = FLProgressDialogFragment().apply { setTitleRes(R.string.loading) }
            progressDialog.show(activity, "creating_board")
            // A topic is created on the server and added to the user's sections. Any other topic
            // becomes a local Section of type board, with no network call.
            val createBoardStream: Observable<Section> = if (topicInfo.isTopic) {
                FlipboardManager.instance.flapNetwork
                        .createBoard(topicInfo.title, topicInfo.remoteid, listOf(topicInfo.remoteid))
                        .map(BoardsResponseMapper)
                        .doOnNext { section -> FlipboardManager.instance.user.addSection(section, false, false, "home_carousel", null, null) }
                        .doOnError { error -> error.printStackTrace() }
            } else {
                Observable.just(Section(topicInfo.remoteid, "board", topicInfo.title, topicInfo.service, null, false))
            }
            // Logs a successful exit event, then adds the favorite. The scroll to the new section
            // happens later, on the next SectionsUpdated event handled in the constructor's
            // subscription.
            subscribeOnIo(createBoardStream).flatMap { section ->
                FirstLaunchManager.createCategoryEvent(UsageEvent.EventAction.exit)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()
                FavoritesManager.addFavorite(section, "board_creation").doOnNext {
                    if (lockScroll) {
                        // Activation is tracked only while the pager is locked for onboarding.
                        AccountLogin.trackActivation("firstlaunch")
                    }
                    pendingSectionScroll = NewlyAddedSection(section.remoteId, topicInfo.isTopic &&
                            topicInfo.customizationType != "none")
                }
            }.observeOnMain().doFinally(RefreshAction(progressDialog)).doOnError { error ->
                if (error is MaxFavoritesException) {
                    FavoritesFullAlert.showFullAlert(activity, topicInfo.title.orEmpty())
                } else {
                    // Any other error shows a generic retry dialog.
                    FLChoiceDialogFragment().apply {
                        setTitleRes2(R.string.compose_upload_failed_title)
                        setTitleRes(R.string.please_try_again_later)
                        show(this@HomeCarouselView.activity, "error_creating_board")
                    }
                    error.printStackTrace()
                }
            }.subscribeWith(SimpleObserver<Any>())
        }
    }

    /**
     * Does nothing unless the pager is locked. Otherwise it scrolls to the create-board page after
     * the delay and then asks about adding another magazine. Every choice unlocks the pager, and
     * Not now also scrolls back to the first page.
     */
    private fun scheduleAddMagazinePrompt(delay: Long = 0L) {
        if (!lockScroll) {
            return
        }
        viewPager.scrollToPage(carouselAdapter.getLastPosition(), PAGE_SCROLL_DURATION, delay) {
            val unlockPager = { lockViewPager(false) }
            UsageTracker.start(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            EduSheetDialogBuilder.createFromResource(activity, R.string.edu_want_to_add_another_magazine,
                    R.string.edu_how_to_add_magazines_later, false).apply {
                setOnCancel(unlockPager)
                setPrimaryAction(R.string.add_another) {
                    // Tracking is stopped only when the user picks Add another.
                    UsageTracker.stop(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    unlockPager()
                }
                setSecondaryAction(R.string.not_now_button) {
                    unlockPager()
                    viewPager.scrollToPage(0, PAGE_SCROLL_DURATION)
                }
                show()
            }
        }
    }

    /**
     * The button's alpha is 1 minus alpha clamped to 0..0.8, so it never drops below 0.2. For
     * example, 0.5 gives 0.5 and stays visible, while 0.9 makes the button invisible.
     */
    private fun onScrollPositionChanged(alpha: Float) {
        editHomeButton.alpha = 1f - clamp(alpha, 0f, 0.8f)
        editHomeButton.visibility = if (alpha >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    // Scrolls to a newly added section, then shows the follow-up onboarding prompts
    private fun applyPendingSectionScroll() {
        // Cleared before scrolling, so another SectionsUpdated event during the animation does not
        // replay it.
        pendingSectionScroll?.let { pending ->
            pendingSectionScroll = null
            // Jumps to the create-board page first, so the animated scroll runs back from there to
            // the new section.
            viewPager.setCurrentItem(carouselAdapter.getLastPosition(), false)
            viewPager.scrollToPage(carouselAdapter.indexOfSection(pending.remoteId), PAGE_SCROLL_DURATION) {
                // The section is read from wherever the pager landed when the scroll finished.
                val section = carouselAdapter.getSectionAt(viewPager.currentItem)
                if (pending.canPersonalize && section != null) {
                    // Marked hidden before the board sheet opens. The add-magazine prompt follows
                    // when the sheet's callback runs.
                    section.isHidden = true
                    BoardActions.showBoardSheet(activity, section, UsageEvent.MethodEventData.cover,
                            "find_your_passion") {
                        scheduleAddMagazinePrompt()
                    }
                } else {
                    if (section != null && section.isBoard) {
                        // A board's contents are fetched without waiting for the result.
                        subscribeOnIo(FlipboardManager.instance.flapNetwork.fetchBoardFor(section)).subscribeWith(SimpleObserver<Any>())
                    }
                    scheduleAddMagazinePrompt()
                }
            }
        }
    }

    /**
     * The flag and the pager's scrolling are set together, so lockScroll always mirrors the pager
     * state.
     */
    private fun lockViewPager(lock: Boolean) {
        lockScroll = lock
        viewPager.scrollEnabled = !lock
    }

    companion object {
        /**
         * Delay and duration passed to viewPager.scrollToPage for the automated scrolls.
         */
        private const val PAGE_SCROLL_DELAY = 1000
        private const val PAGE_SCROLL_DURATION = 1500
        /**
         * Compared with elapsedRealtime differences, so the value is 900,000 ms.
         */
        private const val FETCH_THRESHOLD = 15 * 60 * 1000 // fetch favorites if it's been 15 minutes
        /**
         * Bundle keys shared by saveState and the constructor's restore logic.
         */
        private const val SECTION_PRESENTER = "section_presenter"
        private const val SECTION_PRESENTER_PAGE = "section_presenter_page"
        /**
         * A companion var, so it is shared by every instance in the process. It stays 0 until the
         * first sync.
         */
        private var lastSyncTime: Long = 0
    }

}
