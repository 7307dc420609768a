/*
 * Shows a fixed recent-notifications page and a shared-with-you page as a two-page pager, with no
 * tab icons or badges. The pager reports the selected page through setPrimaryItem, and the owner
 * reports visibility through setShown. Both calls feed updateActivePage, which resumes or logs a
 * page only while the pager is shown and only when the active page changes. Both pages are built
 * once, and their views are reused.
 */
package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import app.resources.StringResources
import flipboard.activities.BaseActivity
import flipboard.gui.tabs.TabProvider

class NotificationsPagerAdapter(private val activity: BaseActivity, onRefresh: () -> Unit) : PagerAdapter(), TabProvider {
    /**
     * selectedPosition holds the pager's last primary page and stays -1 until one is reported.
     */
    private var shown = false
    private var selectedPosition = -1
    /**
     * -1 means no page is active.
     */
    private var activePosition = -1

    private val recentTab = NotificationsPage(activity = activity, group = null, onRefresh = onRefresh)
    private val sharedWithYouTab = SharedWithYouPage(activity = activity, group = null, onRefresh = onRefresh)

    fun setShown(shown: Boolean) {
        this.shown = shown
        updateActivePage(selectedPosition)
        if (!shown) recentTab.updateNewestReadTimestamp()
    }

    fun setRefreshing(value: Boolean) {
        recentTab.setRefreshing(value)
        sharedWithYouTab.setRefreshing(value)
    }

    private fun updateActivePage(position: Int) {
        if (shown) {
            // setPrimaryItem can repeat the same position, so this check runs onResume or logShown
            // once per change; hiding resets activePosition, so showing page 0 again resumes it
            // again.
            if (activePosition != position) {
                activePosition = position
                when (position) {
                    0 -> recentTab.onResume()
                    1 -> sharedWithYouTab.logShown()
                }
            }
        } else {
            activePosition = -1
        }
    }

    /**
     * The page views are only detached, so instantiateItem can add the same views back later.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        when (position) {
            0 -> container.removeView(recentTab.view)
            1 -> container.removeView(sharedWithYouTab.rootView)
        }
    }

    override fun getCount(): Int = 2

    override fun getPageTitle(position: Int): CharSequence {
        val resId = when (position) {
            0 -> StringResources.notification_tab_recent
            1 -> StringResources.shared_with_you
            else -> throw IllegalArgumentException("Can't get title for position $position")
        }
        return activity.getString(resId)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> recentTab.view
            1 -> sharedWithYouTab.rootView
            else -> throw IllegalArgumentException("Can't create page for position $position")
        }
        container.addView(view)
        return view
    }

    /**
     * instantiateItem returns the page view itself as the key, so identity comparison matches it.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        super.setPrimaryItem(container, position, item)
        selectedPosition = position
        updateActivePage(position)
    }

    fun scrollToTop() {
        // Does nothing while selectedPosition is still -1.
        when (selectedPosition) {
            0 -> recentTab.scrollToTop()
            1 -> sharedWithYouTab.scrollToTop()
        }
    }

    fun setRecentItems(notificationItems: List<NotificationItem>, showFirstRunView: Boolean) = recentTab.setNotificationItems(notificationItems, showFirstRunView)
    fun setSharedWithYouItems(notificationItems: List<NotificationItem>) = sharedWithYouTab.setItems(notificationItems)

    override fun getIconResource(position: Int): Int = 0
    override fun getBadgeCount(position: Int): Int = 0
}
