/*
 * Builds the TV home screen. It inflates a layout, wires the settings and following buttons,
 * pull-to-refresh, and a vertical list backed by HomeContentAdapter. loadContents picks the
 * configured entries for the subscription state. It zips a freshly fetched premium content guide
 * with refreshed feed sections and passes both to the adapter on the main thread. A loading flag
 * keeps a single load in flight and is cleared when that stream ends. restoreState starts the
 * first load. Subscription and account events later reload the list or update button visibility.
 */
package flipboard.tv

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.AppUtils
import app.util.rx.ObserverAdapter
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardLocalTvActivity
import flipboard.gui.Restorable
import flipboard.gui.dialog.WelcomeDialog
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigContentGuide
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.ConfigSettings
import flipboard.service.AccountAddedEvent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.SectionsChangedEvent2
import flipboard.service.TargetHolder
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BaseHelper
import flipboard.util.DefaultHelper
import flipboard.util.DefaultUtil
import flipboard.util.EmptyDialogFragment
import flipboard.util.FeedItemUtil
import flipboard.util.ThanksManager
import flipboard.util.bindTo
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/**
 * The inflated rootView is what getView hands to the host as this screen.
 */
class TvHomeView(val activity: BaseActivity) : Restorable {
    /**
     * Set when a load starts and cleared in doFinally; while true, further loadContents calls
     * return at once.
     */
    private var loading = false
    /**
     * Inflated with no parent because the host attaches the view returned by getView.
     */
    @SuppressLint("InflateParams") private val rootView = LayoutInflater.from(activity).inflate(LayoutRes.flipboard_tv_home, null)
    /**
     * Passed to the adapter and from there to every row holder, so all row clicks end up in these
     * three methods.
     */
    private val itemListener: TvHomeListener = object : TvHomeListener {
        override fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, itemView: View) {
            // Resolves the row's section from its id before opening the item. A section flagged
            // noAccess shows the subscription roadblock instead.
            val section = FlipboardManager.instance.user.getOrCreateSection(sectionId, null, null, "thanks", null, false)
            if (section.meta.noAccess) {
                ThanksManager.showRoadblock(activity, sectionId, "flipboard_tv_home")
                return
            }

            ItemOpener.openFeedItem(item, section, 0, activity, false, itemView, "flipboard_tv_home")
        }

        override fun onSectionLinkClick(sectionLink: ValidSectionLink) {
            // The configured local remote id opens its own activity instead of the normal section
            // launcher.
            if (sectionLink.remoteId == ConfigSettings.instance.FlipboardTvLocalRemoteId) {
                FlipboardLocalTvActivity.start(activity, false)
            } else {
                SectionLauncher.of(sectionLink).launch(activity, "flipboard_tv_home")
            }
        }

        override fun onFeedModuleClick() {
            // Tapping the subscription prompt row starts the subscribe flow, tagged as coming from
            // a feed module.
            ThanksManager.startSubscribeFlow(activity, UsageEvent.MethodEventData.feed_module, "flipboard_tv_home")
        }
    }
    private val manageSubscriptionButton: View
    private val followingButton: View
    private val adapter = HomeContentAdapter(activity, itemListener)
    private val swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Views must be assigned before updateFollowingVisibility and the event handlers below use
     * them.
     */
    init {
        manageSubscriptionButton = rootView.findViewById<View>(ResourceIds.flipboard_tv_home_settings).apply {
            // Shown only while a subscription account exists; the event handlers below recompute
            // it after account changes.
            visibility = if (ThanksManager.hasThanksAccount()) View.VISIBLE else View.GONE
            setOnClickListener {
                ThanksManager.openManageSubscriptions(activity, false, "flipboard_tv_home")
            }
        }
        followingButton = rootView.findViewById<View>(ResourceIds.flipboard_tv_home_following).apply {
            setOnClickListener {
                FlipboardTvTocActivity.start(activity, "flipboard_tv_home")
            }
        }
        swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(ResourceIds.flipboard_tv_home_swipe_refresh).apply {
            setColorSchemeResources(ColorRes.brand_red)
            // Pulling while a load is running calls loadContents, which returns early, and the
            // spinner stays on until that load finishes.
            setOnRefreshListener {
                loadContents()
            }
        }
        rootView.findViewById<RecyclerView>(ResourceIds.flipboard_tv_home_recyclerview).run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@TvHomeView.adapter
        }
        // Sets the following button's initial state; SectionsChangedEvent2 keeps it current
        // afterwards.
        updateFollowingVisibility()

        // Only DefaultUtil events act here. An EmptyDialogFragment event also shows the welcome
        // dialog before the button is updated and the list reloaded.
        AppUtils.observeOnMain(ThanksManager.getThanksEvents().events()).doOnNext(Consumer<BaseHelper> {
            if (it is DefaultUtil) {
                if (it is EmptyDialogFragment) {
                    val fragment = WelcomeDialog()
                    activity.supportFragmentManager.beginTransaction().also {
                        it.add(fragment, "flipboard_tv_welcome")
                        it.commit()
                    }
                }
                manageSubscriptionButton.visibility = if (ThanksManager.hasThanksAccount()) View.VISIBLE else View.GONE
                loadContents()
            }
        }).bindTo(rootView).subscribe()

        // A new account can change both the settings button and the home entries, so it reloads. A
        // section change only affects the following button.
        AppUtils.observeOnMain(UserSession.events.events()).doOnNext(Consumer<TargetHolder> {
            if (it is AccountAddedEvent) {
                manageSubscriptionButton.visibility = if (ThanksManager.hasThanksAccount()) View.VISIBLE else View.GONE
                loadContents()
            } else if (it is SectionsChangedEvent2){
                updateFollowingVisibility()
            }
        }).bindTo(rootView).subscribe()
    }

    private fun loadContents() {
        if (loading) {
            //avoid duplication if a load is already in progress
            return
        }
        // The flag and the spinner are set before any work starts, so a second trigger during
        // setup is ignored.
        loading = true
        swipeRefreshLayout.isRefreshing = true
        // Subscribers and non-subscribers get different configured entry lists.
        val homeContents = if (ThanksManager.isAccountAll) {
            ConfigSettings.instance.FlipboardTvHomeContents
        } else {
            ConfigSettings.instance.FlipboardTvHomeContentsNoSub
        }
        // The subject does not replay, so the zip below must subscribe to it before
        // SectionRefresher is called at the end. Otherwise the refreshed sections would be emitted
        // with nobody listening.
        val sectionsSubject = PublishSubject.create<List<Section>>().toSerialized()
        // zip pairs the first fetched guide with the first sections list, so the adapter is
        // updated once both have arrived.
        AppUtils.observeOnMain(
                Observable.zip(AppUtils.subscribeOnIo(FlipboardManager.instance.flapNetwork.fetchPremiumContentGuide()),
                        sectionsSubject,
                        BiFunction<ConfigContentGuide, List<Section>, Pair<ConfigContentGuide, List<Section>>> { configContentGuide, sections ->
                            configContentGuide to sections
                        })
        ).doOnNext(Consumer<Pair<ConfigContentGuide, List<Section>>> {
            val updatedGuide = it.first
            val completeUserSections = it.second
            // If no premium group folder exists, null reaches the adapter and every group entry is
            // skipped.
            val folder = updatedGuide.sections?.firstOrNull { it.isGroup("premium") }
            adapter.updateContents(homeContents, completeUserSections, folder?.sections)
        }).doFinally(Action {
            loading = false
            swipeRefreshLayout.isRefreshing = false
        }).subscribe(ObserverAdapter())

        // Only entries with a section id need a section; prompt and group entries are skipped.
        val userSections = mutableListOf<Section>()
        for (content in homeContents) {
            val section = content.sectionId?.let { FlipboardManager.instance.user.getOrCreateSection(it, null, null, "thanks", null, false) }
            if (section != null) {
                userSections.add(section)
            }
        }

        //refresh the sections; their results arrive through sectionsSubject in the zip above
        SectionRefresher.refresh(userSections, true, 30, resultSubject = sectionsSubject)
    }

    /**
     * Shown only when the user follows at least one section that FeedItemUtil treats as a TV
     * section.
     */
    private fun updateFollowingVisibility() {
        followingButton.visibility = if (FlipboardManager.instance.user.sections.any { FeedItemUtil.isTvSection(it) }) View.VISIBLE else View.GONE
    }

    override fun getView(): View = rootView

    override fun refresh() {
    }

    /**
     * The bundle and string are ignored. Restoring always loads fresh contents, clears a pending
     * red dot and posts a DefaultHelper event on the subscription event bus.
     */
    override fun restoreState(bundle: Bundle?, s: String?) {
        loadContents()

        val redDotShown = ThanksManager.shouldShowRedDot
        if (redDotShown) {
            ThanksManager.setRedDotShown(false)
        }
        ThanksManager.getThanksEvents().post(DefaultHelper())
    }

    /**
     * Callbacks the row holders use to report clicks; TvHomeView supplies the single
     * implementation.
     */
    interface TvHomeListener {
        fun onItemClick(item: ValidItem<FeedItem>, sectionId: String, imageCardView: View)
        fun onSectionLinkClick(sectionLink: ValidSectionLink)
        fun onFeedModuleClick()
    }
}
