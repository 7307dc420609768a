/*
 * Supplies the tablet TOC pager with one or two pages: an optional cover page, then the TOC page
 * holding the user header, a TocView of sections and side navigation buttons. Whether the cover
 * exists is read from the remote config value tablet_toc_cover_type on every count or position
 * lookup. The init block builds both pages once, fills the header, and uses ActivityUtils.bindTo
 * on root to subscribe to user changes and unread count events. The navigation buttons open
 * profile, search and notifications as dialog fragments.
 */
package flipboard.home

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.onboarding.OnboardingUtil
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.StringFormatter
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipListener
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.notifications.NotificationsTab
import flipboard.gui.personal.TocView
import flipboard.gui.toc.CoverPage
import flipboard.service.FlipboardManager
import flipboard.service.UnreadCountChangedEvent
import flipboard.service.UserSession
import flipboard.util.ActivityUtils
import flipboard.util.ImageLoader

internal class TocPagerAdapter(private val activity: FlipboardActivity, model:TabletTocActivity.TocModel, root: ViewGroup) : FlipListener() {

    private val coverPage: CoverPage
    private val tocPage: View
    private val avatarView: ImageView
    private val userNameView: FLTextView
    private val userInfoView: FLStaticTextView
    private val notificationsBadge: View

    init {

        // Both pages are inflated once, with attachToRoot false; instantiateItem and destroyItem
        // only add and remove these same views.
        coverPage = activity.layoutInflater.inflate(LayoutRes.tablet_cover_page, root, false) as CoverPage
        coverPage.refresh()

        tocPage = activity.layoutInflater.inflate(LayoutRes.tablet_toc, root, false)
        avatarView = tocPage.findViewById(ResourceIds.toc_page_avatar) as ImageView
        userNameView = tocPage.findViewById(ResourceIds.toc_page_user_name) as FLTextView
        userInfoView = tocPage.findViewById(ResourceIds.toc_page_user_info) as FLStaticTextView
        notificationsBadge = tocPage.findViewById(ResourceIds.toc_page_notifications_badge)

        val content = tocPage.findViewById(ResourceIds.toc_page_sections_container) as ViewGroup

        val tocView = TocView(activity, model, withHeader = false)
        content.addView(tocView.getView())

        // The header is filled once now, and again on each user change event below.
        bindUser(FlipboardManager.instance.user)

        val userChanges = OnboardingUtil.userChanges.events()
        // Each user change event rebinds the header from FlipboardManager's current user, not from
        // the event itself.
        val da = AppUtils.observeOnMain(userChanges).doOnNext { bindUser(FlipboardManager.instance.user) }
        ActivityUtils.bindTo(da, root).subscribe()

        // show notification badge if there are unread notifications
        val notificationUnread = UserSession.events.events()
                .filter { it is UnreadCountChangedEvent }
                .map { it as UnreadCountChangedEvent }

        // The badge follows the user's unreadCount at the time of each event, not the event's
        // contents: above zero shows it, and zero hides it with GONE.
        val ca = AppUtils.observeOnMain(notificationUnread).doOnNext { unread -> notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadCount > 0) View.VISIBLE else View.GONE }
        ActivityUtils.bindTo(ca, root).subscribe()

        // set up sidebar nav button listeners
        tocPage.findViewById<View>(ResourceIds.toc_page_account).setOnClickListener { showProfile() }
        tocPage.findViewById<View>(ResourceIds.toc_page_search).setOnClickListener { showSearch(null) }
        tocPage.findViewById<View>(ResourceIds.toc_page_notifications_container).setOnClickListener { showNotifications(model) }
        // Refresh reloads the sections of the TocView created above.
        tocPage.findViewById<View>(ResourceIds.toc_page_refresh).setOnClickListener { tocView.refreshSections() }
    }

    /**
     * A user who needs no Flipboard login gets avatar, name and magazine count from the flipboard
     * account, and the !! requires that account to exist in that case. Otherwise a sign-in title,
     * placeholder text and the default avatar are shown.
     */
    internal fun bindUser(user: UserSession) {
        if (!user.needsFlipboardLogin()) {
            val account = user.findAccount("flipboard")!!
            // With no icon, the default avatar is set directly; with an icon, the loader shows the
            // default as a placeholder while loading.
            if (account.icon == null) {
                avatarView.setImageResource(DrawableRes.avatar_default)
            } else {
                ImageLoader.with(activity).placeholder(DrawableRes.avatar_default).load(account.icon).into(avatarView)
            }

            userNameView.setText(account.name)

            val magazines = user.getAllMagazines()
            // The count selects the template, n_magazine for 1 and n_magazines for more, so 3
            // magazines formats n_magazines with 3. With no magazines, the line is hidden.
            if (magazines.isNotEmpty()) {
                val size = magazines.size
                val magazineTemplate: String
                if (size == 1) {
                    magazineTemplate = activity.resources.getString(StringResources.n_magazine)
                } else {
                    magazineTemplate = activity.resources.getString(StringResources.n_magazines)
                }

                userInfoView.setText(StringFormatter.format(magazineTemplate, size))
                userInfoView.visibility = View.VISIBLE
            } else {
                userInfoView.visibility = View.GONE
            }

        } else {
            val resources = activity.resources
            userNameView.setText(resources.getString(StringResources.fl_account_edit_title))
            userInfoView.setText(resources.getString(StringResources.flipboard_account_username_placeholder_text))
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(DrawableRes.avatar_default)
        }
    }

    fun getNotificationsBadge(): View {
        return notificationsBadge
    }

    internal fun showProfile() {
        val dialog = ProfileFragment()
        dialog.show(activity, "profile")
    }

    internal fun showSearch(arguments: Bundle?) {
        val dialog = SearchFragment(arguments)
        dialog.show(activity, "search")
    }

    /**
     * The model is set before show, so NotificationsFragment has it when its view is created.
     */
    internal fun showNotifications(model: NotificationsTab.SubTabModel) {
        val dialog = NotificationsFragment()
        dialog.setListener(model)
        dialog.show(activity, "notifications")
    }

    override fun getCount(): Int {
        // Two pages with a cover and one without, matching the positions that instantiateItem
        // accepts.
        return if (isCoverEnabled()) 2 else 1
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    /**
     * The cover sits at coverOffset(), which is 0 when enabled, and the TOC page at coverCount().
     * With a cover, position 0 is the cover and 1 is the TOC. Without one, coverOffset is -1, so
     * position 0 is the TOC.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page: View
        if (position == coverOffset()) {
            page = coverPage
        } else if (position == coverCount()) {
            page = tocPage
        } else {
            // Any other position, for example 2 with a cover, throws.
            throw IllegalArgumentException("position doesn't exist: " + position)
        }
        container.addView(page)
        return page
    }

    /**
     * Uses the same position mapping as instantiateItem, so the view removed is the one that was
     * added.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val page: View
        if (position == coverOffset()) {
            page = coverPage
        } else if (position == coverCount()) {
            page = tocPage
        } else {
            throw IllegalArgumentException("position doesn't exist: " + position)
        }
        container.removeView(page)
    }

    companion object CoverConfig {

        /** Index of the tiles page (after the cover, when there is one). */
        internal val PAGE_INDEX_START: Int
            get() = coverCount()

        /**
         * Returns 1 when the cover is enabled and 0 otherwise; it is both the TOC page's position
         * and PAGE_INDEX_START.
         */
        internal fun coverCount(): Int {
            return if (isCoverEnabled()) 1 else 0
        }

        private fun isCoverEnabled(): Boolean {
            val type = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type")
            // Any value other than exactly no_cover enables the cover.
            return type != "no_cover"
        }

        private fun coverOffset(): Int {
            // -1 matches no pager position, so without a cover the cover page is never chosen.
            return if (isCoverEnabled()) 0 else -1
        }
    }

}
