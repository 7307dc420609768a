package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.activities.BaseActivity
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper

/**
 * Builds the list page from an inflated layout, sends pull-to-refresh to the caller's onRefresh
 * callback and turns item taps into section launches; the owner feeds rows in through setItems and
 * controls the spinner with setRefreshing.
 */
class SharedWithYouPage(
    private val activity: BaseActivity,
    group: ViewGroup?,
    onRefresh: () -> Unit
) : AdapterView.OnItemClickListener {
    /**
     * Inflated with attachToRoot false, so the caller decides when and where rootView is added to
     * group.
     */
    val rootView: View = activity.layoutInflater.inflate(
        LayoutRes.notifications_shared_with_you_fragment_layout,
        group,
        false
    )

    private val listView = rootView.findViewById<ListView>(ResourceIds.notifications_list)
    private val adapter = NotificationsAdapter(activity)
    private val swipeRefresh = rootView.findViewById<SwipeRefreshLayout>(ResourceIds.swipe_container)
    /**
     * Read once at construction and passed to openSectionItem for referred items, so a later
     * change of the user's homeSection is not seen by this page.
     */
    private val section = FlipboardManager.instance.user.homeSection

    init {
        val emptyView = rootView.findViewById<View>(ResourceIds.empty_view)
        val findFriendsButton = rootView.findViewById<View>(ResourceIds.find_friends_button)
        findFriendsButton.setOnClickListener {
            NavigationHelper.openFindFriends(activity, FlipboardManager.instance.user.uid, "notification")
        }

        swipeRefresh.isEnabled = true
        // The page loads nothing itself: a pull only calls onRefresh, and the spinner keeps
        // running until the owner calls setRefreshing(false).
        swipeRefresh.setOnRefreshListener(RefreshListener(onRefresh))
        swipeRefresh.setColorSchemeResources(ColorRes.brand_red)
        listView.adapter = adapter
        listView.onItemClickListener = this
        // The ListView shows this view whenever the adapter has no rows, for example before the
        // first setItems call.
        listView.emptyView = emptyView
    }

    fun logShown() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
            .submit()
    }

    fun scrollToTop() = listView.smoothScrollToPosition(0)

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        val adapterItem = adapter.getItem(position)
        val userSession = FlipboardManager.instance.user
        // Taps are routed on adapterItem.type; any type other than 3 or 0 is ignored.
        when (adapterItem.type) {
            3 -> {
                val sectionId = "auth/flipboard/curator/magazine/sharedwithyou"
                // Reuses a section already known under this id; on a miss a new one is built and
                // registered as pending before it is launched.
                val sharedWithYouSection = userSession.getSection(sectionId)
                    ?: Section(sectionId, null, "", "flipboard", null, false).also {
                        userSession.addPendingSection(it)
                    }
                sharedWithYouSection.setForceRefresh(false)
                SectionLauncher.of(sharedWithYouSection).launch(activity, "notification_list")
            }
            0 -> {
                val item = adapterItem.item
                // The read timestamp is updated before any navigation, so it still moves forward
                // when the branches below open nothing.
                adapter.updateNewestReadTimestamp(item.dateCreated)

                val notificationType = item.notificationType
                val referredByItems = item.referredByItems

                // Follow notifications, and notifications with no referred items, open the first
                // section link instead; a null or empty sectionLinks makes the tap do nothing.
                if (notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName ||
                    referredByItems == null || referredByItems.isEmpty()
                ) {
                    item.sectionLinks?.firstOrNull()?.let {
                        SectionLauncher.of(it)
                            .launch(activity, "notification_list")
                    }
                } else {
                    // Returns without opening the item while the activity is not visible.
                    if (!activity.isVisible) return
                    // Opens only the first referred item, passing the notification's author name
                    // as navFrom.
                    NavigationHelper.openSectionItem(
                        activity,
                        section,
                        referredByItems[0],
                        "notification_list",
                        sendAuthorCue = false,
                        sendAsInitialItem = true,
                        navFrom = item.authorDisplayName
                    )
                }
            }
            else -> return
        }
    }

    /**
     * Replaces the adapter's rows; the list and its empty view follow from that.
     */
    fun setItems(sharedWithYouItems: List<NotificationItem>) = adapter.setItems(sharedWithYouItems)
    fun setRefreshing(refreshing: Boolean) { swipeRefresh.isRefreshing = refreshing }

    /**
     * Wraps the Kotlin lambda so it can be used as a SwipeRefreshLayout listener.
     */
    private class RefreshListener(private val callback: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() = callback()
    }
}
