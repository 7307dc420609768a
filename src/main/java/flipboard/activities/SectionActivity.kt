/*
 * Shows one Section's feed. onCreate looks up the section from the intent extras. A section with
 * no feed type that is not external is refreshed first and bound only when a fetch ends or fails;
 * any other section is bound at once. bindSection builds a TopicSpaceView on tablets or a
 * SectionView on phones as the presenter, attaches its view and restores its saved state.
 * Lifecycle callbacks pass visibility and resume on to the presenter, and pendingResume carries a
 * resume that arrives before any presenter exists.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProvider
import app.R
import app.board.layout.SectionFeedController
import app.util.getColorCompat
import app.util.observeOnMain
import app.util.rx.DisposableSubscriber
import flipboard.gui.bindView
import flipboard.gui.board.BoardPageController
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.GroupMagazineInvites
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionTracker
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.BoardRemoved
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.SectionRemoved
import flipboard.service.UserSession
import flipboard.space.TopicSpaceView
import flipboard.util.InstanceCallback
import flipboard.util.bindTo
import io.reactivex.disposables.Disposable

class SectionActivity : FlipboardActivity() {

    companion object {
        /**
         * The extra keys written here are read back in onCreate, bindSection and onStart. The two
         * nav-from ids may be null; bindSection then resolves no origin section or item.
         */
        fun createIntent(context: Context, sectionId: String, navFrom: String, navFromSectionId: String?, navFromItemId: String?, shouldFinishOtherSectionActivities: Boolean): Intent {
            return Intent(context, SectionActivity::class.java).apply {
                putExtra("extra_section_id", sectionId)
                putExtra("extra_nav_from", navFrom)
                putExtra("extra_nav_from_section_id", navFromSectionId)
                putExtra("extra_nav_from_item_id", navFromItemId)
                putExtra("should_finish_other_section_activities", shouldFinishOtherSectionActivities)
            }
        }
    }

    /**
     * Stays null until bindSection runs, so every lifecycle callback reaches it through a safe
     * call.
     */
    private var presenter: BoardPageController? = null // SectionView or TopicSpaceView
    private lateinit var section: Section
    /**
     * Set in onStop and cleared in onStart, so presenter.onResume runs only when the activity
     * restarts, not on its first start.
     */
    private var wasStopped = false

    // View Model
    private val viewModel by lazy {
        // First accessed in onCreate after super.onCreate. It is also the instance returned by
        // createViewModel.
        ViewModelProvider(this).get(SectionViewModel::class.java)
    }

    // Panes
    private val contentView: ViewGroup by bindView(R.id.section_main)
    /**
     * The spinner shows only while the section loads; bindSection hides it and removes it from
     * contentView.
     */
    private val loadingView: ProgressBar by bindView(R.id.section_main_loading)

    // Subscriptions
    private val subscriptions = mutableListOf<Disposable>()

    // Set when resumed before the presenter exists, so it is made visible once bound.
    private var pendingResume: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // When the activity is already finishing, super.onCreate is still called but setup stops.
        // section then stays uninitialized, which is why onDestroy and onDetachedFromWindow check
        // isInitialized.
        if (isFinishing || finishing) {
            super.onCreate(null)
            return
        }

        // Setup the Section.
        val intent = intent
        val navFrom = intent.getStringExtra("extra_nav_from")
        val sectionId = intent.getStringExtra("extra_section_id")
        // Resolved before super.onCreate, so section is already set if anything during
        // super.onCreate calls getSection().
        section = FlipboardManager.instance.user.getSection(sectionId)

        super.onCreate(savedInstanceState)

        // Configure shared pane view model.
        viewModel.navFrom = navFrom

        // Chrome.
        touchEnabled = false
        setBottomSheetEnabled(true)
        setContentView(R.layout.section_main)

        // Content
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
        // Content must be fetched before binding. Both FetchEnded and FetchError lead to
        // loadSection, so a failed fetch still replaces the spinner. bindSection disposes this
        // subscription, so later fetch events do not bind a second time.
        if (section.feedType == null && !section.isExternal) {
            val downloadSubscription = section.itemEventBus.events()
                    .observeOnMain()
                    .doOnNext { e ->
                        if (e is Section.FetchEvent.FetchEnded || e is Section.FetchEvent.FetchError) {
                            loadSection(savedInstanceState)
                        }
                    }
                    .bindTo(this)
                    .subscribeWith(DisposableSubscriber())
            subscriptions.add(downloadSubscription)
            // Invite acceptance is handled only until bindSection disposes this subscription.
            val inviteSubscription = section.sectionChangedObservable.observeOnMain()
                    .doOnNext { event ->
                        if (event is Section.InviteEvent.InviteReceived) {
                            GroupMagazineInvites.handleInviteAcceptance(this@SectionActivity, section, event.invite)
                        }
                    }
                    .bindTo(this)
                    .subscribeWith(DisposableSubscriber())
            subscriptions.add(inviteSubscription)
            // The third argument is 1 for single-url sections and 0 otherwise.
            SectionRefresher.refresh(section, false, if (isSingleUrl()) 1 else 0)
        } else {
            loadSection(savedInstanceState)
        }

        // React to service level events.
        UserSession.events.events()
                .filter { it is SectionRemoved || it is BoardRemoved }
                .bindTo(this)
                .observeOnMain()
                .doOnNext {
                    // The filter checks only the event type, so every SectionRemoved or
                    // BoardRemoved event finishes this activity.
                    finish()
                }
                .subscribe()

        // Key handling.
        addBackPressedListener(object : BackPressedListener {
            // Back presses are handled in order: an open bottom sheet closes first, then a
            // presenter past its first page scrolls back. Returning false leaves the press to
            // default handling.
            override fun onBackPressed(): Boolean {
                if (bottomSheet.isSheetShowing) {
                    // Sheet is open, close it.
                    bottomSheet.dismissSheet()
                    return true
                }
                val presenter = presenter
                if (presenter != null && !presenter.isOnFirstPage()) {
                    // Not on first page/item, go back to it.
                    presenter.scrollToFirstPage()
                    return true
                }
                return false
            }
        })
    }

    override fun onDestroy() {
        // The check guards the early return in onCreate, where section is never set.
        if (::section.isInitialized) section.adMetricValues = null
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (::section.isInitialized) FlipboardManager.instance.onSectionDetached(section, null)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so that a bind happening while paused does not make the presenter visible.
        pendingResume = false
        presenter?.setVisible(false, true)
    }

    override fun onResume() {
        super.onResume()
        val presenter = presenter
        if (presenter == null) {
            // A resume while the fetch is still pending is remembered; bindSection applies it once
            // the presenter exists.
            pendingResume = true
        } else {
            presenter.setVisible(true, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val presenter = presenter
        if (presenter != null) {
            // A presenter bundle is kept only when off the first page. For example, on page 3
            // isOnFirstPage() is false, so the bundle is stored; on page 1 it is true, so the
            // bundle is dropped.
            var bundle = presenter.saveState()
            if (bundle != null) {
                // Only save state if on a page other than the first.
                if (this.presenter?.isOnFirstPage() != false) {
                    bundle = null
                }
                if (bundle != null) {
                    outState.putBundle("section_presenter", bundle)
                }
            }
        }
    }

    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            // After a 300 ms delay, every other SectionActivity instance is finished. The extra is
            // then removed so a later onStart does not repeat this.
            FlipboardManager.instance.postDelayed(300L) {
                forEachInstance(SectionActivity::class.java, object : InstanceCallback<SectionActivity> {
                    override fun accept(activity: SectionActivity) {
                        if (activity !== this@SectionActivity) {
                            activity.finish()
                        }
                    }
                })
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
        // Runs only after onStop, so the presenter hears about restarts and not the first start.
        if (wasStopped) {
            presenter?.onResume()
            wasStopped = false
        }
    }

    override fun onStop() {
        wasStopped = true
        super.onStop()
    }

    private fun isSingleUrl(): Boolean {
        // A substring match on remoteId decides single-url handling, both here and in the refresh
        // call in onCreate.
        return section.remoteId.contains("singleurl")
    }

    private fun loadSection(savedInstanceState: Bundle?) {
        if (isSingleUrl()) {
            val item = section.items.firstOrNull()
            val validItem = if (item != null) item.toValidItem() else null
            // A valid, preselected first item opens directly, and this activity finishes with no
            // transition. isNavigating guards this step: setVisible(true) sets it, so a later
            // loadSection in the same view model binds the section instead.
            if (validItem != null && (validItem.legacyItem as FeedItem).preselected && !viewModel.isNavigating) {
                // If the loaded item was preselected, navigate to the Item immediately.
                viewModel.setVisible(true)
                ItemOpener.openFeedItem(validItem, section, 0, this, true, null, viewModel.navFrom)
                overridePendingTransition(0, 0)
                finish()
            } else {
                bindSection(section, viewModel.navFrom, savedInstanceState)
            }
        } else {
            bindSection(section, viewModel.navFrom, savedInstanceState)
        }
    }

    private fun bindSection(section: Section, navFrom: String, savedInstanceState: Bundle?) {
        // The spinner goes only at bind time, so it stays up through the whole fetch.
        loadingView.visibility = View.GONE
        contentView.removeView(loadingView)

        // Unsubscribe.
        for (subscription in subscriptions) {
            // Disposing the fetch and invite subscriptions keeps further events from calling
            // loadSection again.
            subscription.dispose()
        }
        subscriptions.clear()

        // Setup nav from.
        val intent = intent
        val fromSectionId = intent.getStringExtra("extra_nav_from_section_id")
        var fromSection: Section? = null
        if (fromSectionId != null) {
            fromSection = FlipboardManager.instance.user.getSection(fromSectionId)
        }
        val fromItemId = intent.getStringExtra("extra_nav_from_item_id")
        // Null when there is no origin section id; otherwise the result comes from findItem.
        val fromItem = fromSection?.findItem(fromItemId)

        // Setup departure animation.
        val isSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
        // The departure animation is used when any one of the three flags holds.
        val animateDeparture = openedFromSeneca || isSamsung || !launchedByFlipboard

        val contentView: View
        if (FlipboardManager.instance.isTablet()) {
            // Tablet gets topic/board page presenter.
            val theme = if (section.isBundle || section.nglFeedConfig != null) R.style.FloydThemeDark else R.style.FloydThemeLight
            setTheme(theme)

            val presenter = TopicSpaceView(this, viewModel, section, navFrom, fromSection, fromItem, animateDeparture, false, resources.getDimensionPixelSize(R.dimen.spacing_32), true)
            contentView = presenter.contentView
            this.presenter = presenter
        } else {
            // Phone gets section presenter.
            val presenter = SectionView(
                    navFrom,
                    null,
                    fromSection,
                    fromItem,
                    true,
                    section,
                    null,
                    null,
                    !FlipboardManager.instance.user.isFirstRun(),
                    FlipboardManager.instance.isSectionSwitcherEnabled && !section.isExternal,
                    animateDeparture,
                    false,
                    false,
                    true) {
                this@SectionActivity
            }

            // The phone pager is registered as the activity's flip view.
            setFlipView(presenter.pager)

            contentView = presenter.contentView
            this.presenter = presenter
        }
        // Whichever presenter was built, its view goes into section_main_container.
        findViewById<ViewGroup>(R.id.section_main_container).addView(contentView)
        // Receives the bundle that onSaveInstanceState stored only when off the first page;
        // otherwise it receives null.
        presenter?.onCreate(savedInstanceState?.getBundle("section_presenter"))

        // Applies a resume that came before the presenter existed, as recorded in onResume.
        if (pendingResume) {
            pendingResume = false
            presenter?.setVisible(true, true)
        }
    }

    override fun getScreenName(): String {
        return "section"
    }

    override fun getSection(): Section {
        return section
    }

    override fun getFeedItems(): List<FeedItem>? {
        // Null until a presenter is bound.
        return presenter?.getCurrentItems()
    }

    override fun createViewModel(): SectionViewModel {
        return viewModel
    }

    /**
     * Keeps navFrom, the navigation flag and the per-Section maps in a ViewModel, so they outlive
     * the activity instance.
     */
    class SectionViewModel : BaseViewModel(), SectionFeedController.SectionState {

        private val presenterBySection = mutableMapOf<Section, SectionTracker>()
        override var isNavigating: Boolean = false
            private set
        override var navFrom: String = "unknown"
        override val flags: MutableMap<Section, Boolean> = mutableMapOf()
        override val lastSeenItemIds: MutableMap<Section, String?> = mutableMapOf()
        /**
         * Returns presenterBySection itself, so changes made through viewHolders change that map.
         */
        override val viewHolders: MutableMap<Section, SectionTracker>
            get() = presenterBySection

        /**
         * Only stores the flag. loadSection calls it with true just before opening a preselected
         * item.
         */
        override fun setVisible(visible: Boolean) {
            isNavigating = visible
        }
    }

}
