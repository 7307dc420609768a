/*
 * Builds a five-slot bottom navigation screen in which each slot pairs a page presenter, shown as
 * a child of a ViewFlipper, with a tab icon view added to the bottom bar. The slots sit in an
 * ordered map keyed 0 to 4, and that key is used as the ViewFlipper child position and as the
 * pageIndex stored in the shared carousel model. Tab taps, back presses and selectPage calls all
 * go through showPage, which deselects and refreshes the old page, stores the index, then selects
 * and restores the new one. Badge callbacks toggle dots on whichever slots the tv setting assigns.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity.HomeCarouselViewModel
import flipboard.gui.board.ProfileTab
import flipboard.gui.search.SearchTab
import flipboard.gui.notifications.NotificationsTab
import flipboard.gui.personal.TocView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.tv.TvHomeView
import flipboard.util.ThanksManager

class BottomNavUi(
    activity: FlipboardActivity,
    private val homeCarouselModel: HomeCarouselViewModel,
    homeCarouselPresenter: HomeCarouselView,
    savedInstanceState: Bundle?
) {
    /**
     * Inflated without a parent, so the caller must attach contentView itself.
     */
    @SuppressLint("InflateParams")
    val contentView = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)

    private val viewFlipper = contentView.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
    private val bottomNavContainer = contentView.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
    private val tocPresenter = TocView(activity, homeCarouselModel.tocState, withHeader = true)
    private val searchPresenter = SearchTab(activity, viewFlipper, savedInstanceState)
    /**
     * Only constructed on first access, which happens when slot 3 holds the notifications item;
     * with the tv tab enabled nothing shown here creates it.
     */
    private val notificationsPresenter by lazy { NotificationsTab(activity, homeCarouselModel, shouldShowTitleText = true) }
    private val tvPresenter by lazy { TvHomeView(activity) }
    private val profilePresenter = ProfileTab(activity)

    private val homeItem = PageItem(
        pageKey = HOME_PAGE_KEY,
        presenter = homeCarouselPresenter,
        viewHolder = NavItemViewHolder(activity, bottomNavContainer, R.drawable.ic_bottom_nav_home, R.string.home_title)
    )
    private val tocItem = PageItem(
        pageKey = TOC_PAGE_KEY,
        presenter = tocPresenter,
        viewHolder = NavItemViewHolder(activity, bottomNavContainer, R.drawable.ic_bottom_nav_toc, R.string.following_title)
    )
    private val searchItem = PageItem(
        pageKey = SEARCH_PAGE_KEY,
        presenter = searchPresenter,
        viewHolder = NavItemViewHolder(activity, bottomNavContainer, R.drawable.ic_bottom_nav_search, R.string.explore_page_name)
    )
    /**
     * Lazy so that only the item chosen for slot 3 ever inflates its nav view and builds its
     * presenter.
     */
    private val notificationsItem by lazy {
        PageItem(
            pageKey = NOTIFICATIONS_PAGE_KEY,
            presenter = notificationsPresenter,
            viewHolder = NavItemViewHolder(activity, bottomNavContainer, R.drawable.ic_bottom_nav_notifications, R.string.content_guide_notifications_section_display_name)
        )
    }
    private val tvItem by lazy {
        PageItem(
            pageKey = TV_PAGE_KEY,
            presenter = tvPresenter,
            viewHolder = NavItemViewHolder(activity, bottomNavContainer, R.drawable.ic_bottom_nav_flipboard_tv, R.string.flipboard_tv)
        )
    }
    private val profileItem = PageItem(
        pageKey = PROFILE_PAGE_KEY,
        presenter = profilePresenter,
        viewHolder = NavItemViewHolder(activity, bottomNavContainer, R.drawable.ic_bottom_nav_profile, R.string.profile)
    )

    /**
     * When enabled, the tv tab takes the fourth slot of the bottom nav; otherwise the notifications tab does.
     */
    private val tvTabEnabled = ThanksManager.shouldShowThanks

    /**
     * Insertion order matters: init adds pages and tabs in iteration order, so key i must also be
     * ViewFlipper child i for showPage's displayedChild assignment to show the right page.
     */
    private val navItems = linkedMapOf(
        NAV_LEFT_ITEM_INDEX to homeItem,
        NAV_LEFT_MIDDLE_ITEM_INDEX to tocItem,
        NAV_MIDDLE_ITEM_INDEX to searchItem,
        NAV_RIGHT_MIDDLE_ITEM_INDEX to if (tvTabEnabled) tvItem else notificationsItem,
        NAV_RIGHT_ITEM_INDEX to profileItem,
    )
    /**
     * Placeholder until init's first showPage call; because it starts as the home item, that call
     * deselects home's tab and, with isInitPage set, skips refreshing it.
     */
    private var currentItem: PageItem = navItems.values.first()

    init {
        for ((index, item) in navItems) {
            viewFlipper.addView(item.presenter.getView())
            val rootView = item.viewHolder.getRootView()
            rootView.setOnClickListener {
                // The tap is logged only when switching tabs; tapping the current tab still
                // reaches showPage, which reloads that page instead.
                if (item != currentItem) {
                    val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.home_tab)
                    usageEvent.set(UsageEvent.CommonEventData.method, item.pageKey)
                    usageEvent.set(UsageEvent.CommonEventData.nav_from, currentItem.pageKey)
                    usageEvent.submit(true)
                }
                showPage(index, item)
            }
            bottomNavContainer.addView(rootView)
        }

        // The index comes from the shared model, so a new instance opens whichever page showPage
        // last stored; any value outside 0 to 4 throws here.
        val defaultIndex = homeCarouselModel.pageIndex
        val initPage = navItems[defaultIndex] ?: throw IllegalArgumentException("Invalid page index: $defaultIndex")
        // isInitPage forces the full selection path even when the stored index is 0 and already
        // matches the placeholder currentItem, which would otherwise trigger a reload.
        showPage(defaultIndex, initPage, true)

        NotificationBadgeUpdater.bindNotifications(
            activity,
            ::onNotificationsCountChanged,
            ::showFlipboardTvRedDot,
        )
    }

    /**
     * Acts only when the notifications presenter is the one in the nav, so this never builds it
     * just to dispose it.
     */
    fun refreshNotifications() {
        if (!tvTabEnabled) {
            notificationsPresenter.dispose()
        }
    }

    /**
     * Null unless the home carousel is the visible page.
     */
    fun getFeedItems(): List<FeedItem>? = (currentItem.presenter as? HomeCarouselView)?.getFeedItems()

    /**
     * Presenters not listed, including the tv page, map to the unknown name.
     */
    fun getCurrentPageName(): String {
        return when (val presenter = currentItem.presenter) {
            is HomeCarouselView -> presenter.getCurrentRemoteId()
            is TocView -> "bottom_nav_page_toc"
            is SearchTab -> "bottom_nav_page_search"
            is NotificationsTab -> "bottom_nav_page_notifications"
            is ProfileTab -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    fun getCurrentSection(): Section? = (currentItem.presenter as? HomeCarouselView)?.getCurrentSection()

    /**
     * Returns true when the back press was consumed: home defers to the carousel's own result,
     * while any other page jumps back to home and always consumes it.
     */
    fun handleBack(): Boolean {
        return when (val presenter = currentItem.presenter) {
            is HomeCarouselView -> {
                presenter.onBackPressed()
            }
            else -> {
                val homeItem = navItems[NAV_LEFT_ITEM_INDEX] ?: return true
                showPage(NAV_LEFT_ITEM_INDEX, homeItem)
                true
            }
        }
    }

    /**
     * Selects the page at [bottomNavIndex], if there is one.
     */
    fun selectPage(bottomNavIndex: Int, args: Bundle?, transitionType: String?) {
        // Indices with no slot are ignored without error.
        val pageItem = navItems[bottomNavIndex] ?: return
        showPage(bottomNavIndex, pageItem, args = args, transitionType = transitionType)
    }

    private fun showPage(
        index: Int,
        pageItem: PageItem,
        isInitPage: Boolean = false,
        args: Bundle? = null,
        transitionType: String? = null,
    ) {
        // Re-selecting the visible page runs its reload action rather than switching.
        if (!isInitPage && pageItem == currentItem) {
            // reload the page
            reloadPage(currentItem, args)
            return
        }

        currentItem.viewHolder.setSelectedState(false)
        // The outgoing page is refreshed only on a real switch, not on the first display.
        if (!isInitPage) {
            currentItem.presenter.refresh()
        }
        currentItem = pageItem

        // Stored so the next construction's init reopens this same page.
        homeCarouselModel.pageIndex = index
        currentItem.viewHolder.setSelectedState(true)
        // Defaults the transition type to "bottom_nav" when the caller gives none.
        currentItem.presenter.restoreState(args, transitionType ?: "bottom_nav")
        viewFlipper.displayedChild = index
    }

    /**
     * Each presenter type has its own reload action; the tv page has no branch, so re-tapping it
     * does nothing here.
     */
    private fun reloadPage(pageItem: PageItem, args: Bundle?) {
        when (pageItem.presenter) {
            is HomeCarouselView -> {
                pageItem.presenter.onBackPressed()
            }
            is TocView -> {
                pageItem.presenter.scrollToTop()
            }
            is SearchTab -> {
                pageItem.presenter.onSelected(args)
            }
            is NotificationsTab -> {
                pageItem.presenter.release()
            }
            is ProfileTab -> {
                pageItem.presenter.handleBack()
            }
        }
    }

    /**
     * The notification dot goes on slot 3 normally, but when the tv tab occupies slot 3 it moves
     * to slot 4 (profile); for example a count of 2 with tv enabled shows the dot on profile.
     */
    private fun onNotificationsCountChanged(showBadge: Int) {
        val badgeItemIndex = if (tvTabEnabled) NAV_RIGHT_ITEM_INDEX else NAV_RIGHT_MIDDLE_ITEM_INDEX
        navItems[badgeItemIndex]?.viewHolder?.setDotVisible(showBadge > 0)
    }

    /**
     * The tv red dot only applies when the tv page holds slot 3.
     */
    private fun showFlipboardTvRedDot(showRedDot: Boolean) {
        if (tvTabEnabled) {
            navItems[NAV_RIGHT_MIDDLE_ITEM_INDEX]?.viewHolder?.setDotVisible(showRedDot)
        }
    }

    /**
     * The indices double as map keys and ViewFlipper child positions; the page keys are sent as
     * the method and nav_from values of tab-switch usage events.
     */
    companion object {
        const val NAV_LEFT_ITEM_INDEX = 0
        const val NAV_LEFT_MIDDLE_ITEM_INDEX = 1
        const val NAV_MIDDLE_ITEM_INDEX = 2
        const val NAV_RIGHT_MIDDLE_ITEM_INDEX = 3
        const val NAV_RIGHT_ITEM_INDEX = 4

        const val HOME_PAGE_KEY = "home"
        const val TOC_PAGE_KEY = "toc"
        const val SEARCH_PAGE_KEY = "search"
        const val NOTIFICATIONS_PAGE_KEY = "notifications"
        const val PROFILE_PAGE_KEY = "profile"
        const val TV_PAGE_KEY = "flipboard_tv_home"
    }

    /**
     * Not a data class, so the comparisons in showPage and the click listener compare instances by
     * reference.
     */
    private class PageItem(
        val pageKey: String,
        val presenter: Restorable,
        val viewHolder: NavItemViewHolder
    )

    /**
     * Inflated with attachToRoot false; BottomNavUi's init adds the root to the bar after wiring
     * its click listener. Icons start dimmed at 0.32 alpha.
     */
    private class NavItemViewHolder(context: Context, parent: ViewGroup, resId: Int, descResId: Int) {
        private val rootView = LayoutInflater.from(context).inflate(R.layout.bottom_nav_view, parent, false)
        private val icon = rootView.findViewById<ImageView>(R.id.bottom_nav_view_icon)
        private val dotView = rootView.findViewById<View>(R.id.bottom_nav_view_dot)
        private val bottomLine = rootView.findViewById<View>(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(resId)
            icon.alpha = 0.32f
            icon.contentDescription = context.getString(descResId)
        }

        fun getRootView() = rootView

        /**
         * Selected tabs get full opacity and an underline; unselected ones use INVISIBLE so the
         * underline keeps its layout space.
         */
        fun setSelectedState(selected: Boolean) {
            icon.isSelected = selected
            icon.alpha = if (selected) 1f else 0.32f
            bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        /**
         * GONE removes the dot from layout entirely when hidden.
         */
        fun setDotVisible(visible: Boolean) {
            dotView.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }
}
