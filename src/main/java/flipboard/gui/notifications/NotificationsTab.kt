/*
 * Builds the notifications tab, a pager fed by the user's home section plus settings and refresh
 * buttons. Fetch events from the section's item event bus are filtered to reset, ended and error,
 * moved to the main thread, and handled by SectionItemsConsumer. That consumer toggles the
 * adapter's refreshing state and calls updateItems. updateItems splits the visible items into a
 * recent list and a shared-with-you list, substituting loading or sign-in placeholders where
 * needed. restoreState shows the adapter and starts a fetch, refresh hides it, and dispose cancels
 * the event subscription.
 */
package flipboard.gui.notifications

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.activities.BaseActivity
import flipboard.gui.Restorable
import flipboard.gui.tabs.SlidingTabLayout
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.util.ActivityUtils
import flipboard.util.NavigationHelper
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class NotificationsTab(
    private val activity: BaseActivity,
    model: SubTabModel,
    shouldShowTitleText: Boolean
) : Restorable {
    private val container: FrameLayout = FrameLayout(activity)
    private val adapter: NotificationsPagerAdapter =
        NotificationsPagerAdapter(activity, ::tryFetchNotifications)
    /**
     * Read once at construction; when it is null, no subscription is made and
     * tryFetchNotifications does nothing.
     */
    private val section = FlipboardManager.instance.user.homeSection
    private var subscription: Disposable? = null

    init {
        // Inflated without attaching so the layout can be wired first; it is added to container
        // after the buttons are set up.
        val contents = activity.layoutInflater.inflate(
            LayoutRes.notifications_sub_tabs,
            container,
            false
        )

        // Set up the activity pager
        val pager = contents.findViewById<ViewPager>(ResourceIds.notification_sub_tab_pager)
        val activitySlidingTabs = contents.findViewById<SlidingTabLayout>(
            ResourceIds.notification_sub_sliding_tabs
        )
        val titleView = contents.findViewById<View>(ResourceIds.notification_sub_tab_title)
        pager.adapter = adapter
        pager.setCurrentItem(model.currentPage, false)
        pager.addOnPageChangeListener(PageChangeListener(model))
        if (!shouldShowTitleText) {
            titleView.visibility = View.GONE
        }
        activitySlidingTabs.setViewPager(1, pager, adapter)
        activitySlidingTabs.setSelectedIndicatorColors(ContextCompat.getColor(activity, ColorRes.brand_red))

        // Set up the top bar
        contents.findViewById<View>(ResourceIds.notification_sub_tab_settings)
            .setOnClickListener {
                NavigationHelper.openSettings(activity, 1)
            }
        contents.findViewById<View>(ResourceIds.notification_refresh_button)
            .setOnClickListener {
                tryFetchNotifications()
            }
        container.addView(contents)

        // Subscribe to section updates
        section?.let {
            // Events are filtered before moving to the main thread, and doOnNext hands each
            // surviving event to the consumer; the observer is kept so dispose can cancel it.
            val events = AppUtils.observeOnMain(
                ActivityUtils.bindTo(it.itemEventBus.events(), container)
                    .filter(ItemEventFilter)
            )
                .doOnNext(SectionItemsConsumer(it, this))
            val observer = DisposableSubscriber<Section.FetchEvent>()
            events.subscribe(observer)
            subscription = observer
        }
    }

    override fun getView(): View {
        return container
    }

    /**
     * Hides the adapter's content, whereas restoreState shows it again and triggers a fetch.
     */
    override fun refresh() {
        adapter.setShown(false)
    }

    override fun restoreState(savedInstanceState: Bundle?, filename: String?) {
        adapter.setShown(true)
        tryFetchNotifications()
    }

    fun dispose() {
        subscription?.dispose()
    }

    fun release() {
        adapter.scrollToTop()
    }

    private fun tryFetchNotifications() {
        section?.let {
            // When refresh returns false, refreshing is switched off at once; updateItems still
            // runs with hasFetchedItems false.
            if (!SectionRefresher.refresh(it, false, ConfigSettings.instance.NotificationFetchLimitOverride)) {
                adapter.setRefreshing(false)
            }
            // Update once to kick off the progress spinner and possibly show any cached data
            updateItems(it, false)
        }
    }

    private fun updateItems(section: Section, hasFetchedItems: Boolean) {
        // Items the user should not see, judged by shouldHideItem with true, are dropped before
        // any list is built.
        var items = section.items.filter {
            !FlipboardManager.instance.user.shouldHideItem(it, true)
        }
        val notificationItems = items.map(NotificationItem::fromFeedItem)

        // Both flags need an empty list. With no items and the section loading, each list is a
        // single loading item. With no items, not loading and logged out, each list is a sign-in
        // item. Loading wins if both hold.
        val emptyAndInProgress = notificationItems.isEmpty() && section.isInProgress
        val emptyAndNotLoggedIn = notificationItems
            .isEmpty() && !FlipboardManager.instance.user.isLoggedIn()

        val recentItems = when {
            emptyAndInProgress -> listOf(NotificationItem.loadingItem())
            emptyAndNotLoggedIn -> listOf(NotificationItem.signInItem())
            else -> {
                val results = notificationItems.filter {
                    it.item?.notificationType != NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName
                }
                // While the section is not at EOF and the user is logged in, recent gets a
                // trailing loading item; for example, three non-shared items become four entries.
                if (!section.isEOF() && FlipboardManager.instance.user.isLoggedIn()) {
                    results + NotificationItem.loadingItem()
                } else results
            }
        }
        val sharedWithYouItems = when {

            emptyAndInProgress -> listOf(NotificationItem.loadingItem())
            emptyAndNotLoggedIn -> listOf(NotificationItem.signInItem())
            else -> {
                val results = notificationItems.filter {
                    it.item?.notificationType == NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName
                }
                // Load-more is appended only when at least one shared item exists; an empty result
                // stays empty.
                if (results.isNotEmpty()) {
                    results + NotificationItem.loadMoreItem()
                } else results
            }
        }

        adapter.setRecentItems(recentItems, hasFetchedItems)
        adapter.setSharedWithYouItems(sharedWithYouItems)
    }

    /**
     * Only page selection matters; the selected index is reported to the model, and scroll
     * callbacks are ignored.
     */
    class PageChangeListener(private val model: SubTabModel) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            model.onPageSelected(position)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    interface SubTabModel {
        val currentPage : Int
        fun onPageSelected(index : Int)
    }

    /**
     * Any other fetch event type is dropped, so the consumer only ever sees these three.
     */
    private object ItemEventFilter : Predicate<Section.FetchEvent> {
        override fun test(event: Section.FetchEvent): kotlin.Boolean {
            return event is Section.FetchEvent.FetchReset ||
                    event is Section.FetchEvent.FetchEnded ||
                    event is Section.FetchEvent.FetchError
        }
    }

    private class SectionItemsConsumer(
        private val section : Section,
        private val tab : NotificationsTab
    ) : Consumer<Section.FetchEvent> {
        /**
         * A reset caused by load-more leaves the refreshing state alone; any other reset starts
         * it.
         */
        override fun accept(event: Section.FetchEvent) {
            if (event is Section.FetchEvent.FetchReset) {
                if (!event.isLoadMore) {
                    tab.adapter.setRefreshing(true)
                }
            } else if (event is Section.FetchEvent.FetchEnded) {
                val items = section.items
                // When the ended fetch left items, they are saved and the unread count is reset to
                // 0 before the lists are rebuilt.
                val hasFetchedItems = items.isNotEmpty()
                if (hasFetchedItems) {
                    FlipboardManager.instance.saveSectionItems(section, items)
                    FlipboardManager.instance.user.setUnreadCount(0)
                }
                tab.updateItems(section, hasFetchedItems)
                tab.adapter.setRefreshing(false)
            } else {
                tab.updateItems(section, false)
                tab.adapter.setRefreshing(false)
            }
        }
    }
}
