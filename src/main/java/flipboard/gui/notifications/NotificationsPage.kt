/*
 * Builds the notifications screen: a swipe-to-refresh ListView backed by NotificationsAdapter,
 * with an empty view offering a find-friends action. The owning screen pushes rows through
 * setNotificationItems and spinner state through setRefreshing, while a pull gesture calls the
 * owner's onRefresh. System notifications are cancelled once onResume has run and loaded data has
 * arrived, in whichever order those happen. A click on a notification row advances the read
 * timestamp, then opens a section, a referred item or an action URL, depending on the notification
 * type and the links it carries.
 */
package flipboard.gui.notifications

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.notifications.NotificationCanceller
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.NavigationHelper

internal class NotificationsPage(private val activity: BaseActivity, group: ViewGroup?, onRefresh: () -> Unit) :
    AdapterView.OnItemClickListener {

    /**
     * Inflated without attaching to group; the owner adds this root view itself.
     */
    val view = activity.layoutInflater.inflate(R.layout.notifications_fragment_layout, group, false)
    private val listView: ListView = view.findViewById(R.id.notifications_list)
    private val adapter = NotificationsAdapter(activity)
    private val swipeRefreshLayout: SwipeRefreshLayout
    /**
     * The home section is captured once at construction and reused for read timestamps and for
     * opening referred items.
     */
    private val section: Section?

    private var resumed = false
    /**
     * Together with resumed, this gates notification cancelling; a list set with dataLoaded false
     * never triggers it.
     */
    private var dataLoaded = false

    init {
        swipeRefreshLayout = view.findViewById(R.id.swipe_container)
        section = FlipboardManager.instance.user.homeSection

        val emptyView = view.findViewById<View>(R.id.empty_view)
        view.findViewById<View>(R.id.find_friends_button).setOnClickListener { view ->
            NavigationHelper.openFindFriends(activity, FlipboardManager.instance.user.uid, "notification")
        }

        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.setOnRefreshListener(onRefresh)
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)

        listView.adapter = adapter
        listView.onItemClickListener = this
        listView.emptyView = emptyView
    }

    /**
     * Each call replaces the whole list and may trigger cancelling once the page is resumed.
     */
    fun setNotificationItems(notificationItems: List<NotificationItem>, dataLoaded: Boolean) {
        adapter.setItems(notificationItems)
        this.dataLoaded = dataLoaded
        markNotificationsReadIfReady()
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeRefreshLayout.isRefreshing = refreshing
    }

    fun onResume() {
        resumed = true
        markNotificationsReadIfReady()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent").submit()
    }

    /**
     * Takes the first item of the home section as the newest; if the section is null, its items
     * are null, or the list is empty, nothing changes.
     */
    fun updateNewestReadTimestamp() {
        if (section != null) {
            val items = section.items
            if (items != null) {
                val latestItem = items.firstOrNull() ?: return
                adapter.updateNewestReadTimestamp(latestItem.dateCreated)
            }
        }
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    /**
     * Called both from onResume and when new data is set; only takes action once
     * onResume has been called and the data has loaded.
     */
    private fun markNotificationsReadIfReady() {
        if (this.resumed && dataLoaded) {
            NotificationCanceller.cancel(activity)
        }
    }

    /**
     * Only notification rows (type 0) react; clicks on enabled shared-with-you rows (type 3) fall
     * through here with no action.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter.getItem(position)
        if (item.type == 0) {

            // Update the stored newest read timestamp
            adapter.updateNewestReadTimestamp(item.item.dateCreated)

            var notificationItem: ValidItem<FeedItem>? = null
            val notification = item.item
            val notificationType = notification.notificationType
            // Content path for any type except follow that has referred items; everything else
            // goes to section links or the action URL.
            if (notificationType != NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName && notification.hasReferredByItems()) {
                // The read timestamp was already advanced above, so an invisible activity still
                // marks the row read but opens nothing.
                if (!activity.isVisible) {
                    return
                }

                // A magazine link is preferred; the community link is used only when the magazine
                // link is null.
                var sectionLink = notification.magazineSectionLink
                if (sectionLink == null) {
                    sectionLink = notification.communitySectionLink
                }

                // The section opens at once; for a single, ungrouped notification its first
                // referred item is then opened in that section 500 ms later.
                if (notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName && sectionLink != null && item.item.hasReferredByItems()) {
                    SectionLauncher.of(sectionLink).launch(activity, "notification_list")

                    // Open the referred item in the section after a short delay
                    if (!notification.grouped) {
                        val magSection = FlipboardManager.instance.user.getOrAddSectionFromLink(sectionLink)
                        val referredByItems = item.item.referredByItems
                        if (referredByItems != null && referredByItems[0] != null) {
                            notificationItem = referredByItems[0].toValidItem()
                        }
                        if (notificationItem != null) {
                            // Copied into a val so the delayed lambda captures a fixed, non-null
                            // reference instead of the mutable var.
                            val copy = notificationItem
                            FlipboardManager.instance.postDelayed(500) {
                                ItemOpener.openFeedItem(copy, magSection, 0,
                                        activity, false, null, "notification_list")
                            }
                        }
                    }
                } else if ((notificationType == NotificationsAdapter.NotificationType.TYPE_ADD.typeName ||
                        notificationType == NotificationsAdapter.NotificationType.TYPE_ACCEPTED_YOUR_INVITE.typeName) && sectionLink != null) {
                    // Given the branch above, an added-post notification with a link never reaches
                    // here, so in practice this opens the section for accepted invites.
                    SectionLauncher.of(sectionLink).launch(activity, "notification_list")
                } else {
                    // Fallback: the first referred item opens inside the home section, which
                    // hasReferredByItems above is taken to guarantee exists.
                    NavigationHelper.openSectionItem(activity, section, notification.referredByItems?.get(0), "notification_list",
                            false, true, notification.authorDisplayName)
                }
            } else {
                // The first section link wins; an action URL is used only when there are no
                // section links.
                val sectionLinks = notification.sectionLinks
                if (sectionLinks != null && !sectionLinks.isEmpty()) {
                    val links = notification.sectionLinks
                    if (links != null) {
                        links.firstOrNull()?.let {
                            SectionLauncher.of(it).launch(activity, "notification_list")
                        }
                    }
                } else if (notification.actionURL != null) {
                    // Parsing or handling failures are recorded as non-fatal along with the URL,
                    // so a bad link does not crash the click.
                    try {
                        val uri = Uri.parse(notification.actionURL)
                        FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null)
                    } catch (e: Exception) {
                        CrashReporter.recordNonFatal(e, notification.actionURL)
                    }

                }
            }
        }
    }
}
