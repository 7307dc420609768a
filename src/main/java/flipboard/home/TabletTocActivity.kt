/*
 * Runs the tablet table-of-contents screen: a TabletTocPagerView built lazily from a TocModel view
 * model, plus an optional action named in the launching intent. onCreate sets the pager view as
 * content and applies that action at once. onNewIntent only records an explore request, which
 * onResumeFragments replays after fragments resume. The pager's state is saved and restored under
 * presenter_state, and each resume runs the account update prompter.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProvider
import app.util.AppUtils
import flipboard.activities.ActivityViewModel
import flipboard.activities.FlipboardActivity
import flipboard.gui.notifications.NotificationsTab
import flipboard.gui.personal.TocView
import flipboard.service.FlipboardAccountHelper
import flipboard.service.FlipboardManager

public class TabletTocActivity : FlipboardActivity() {

    /**
     * Actions travel by name in the extra_action_name extra; createIntent writes the name and
     * parseAction maps it back.
     */
    enum class TocAction {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_EXPLORE,
        OPEN_NOTIFICATIONS
    }

    /**
     * Defers building the pager until presenter is first read, which here happens in onCreate
     * after super.onCreate.
     */
    private val presenterLazy = lazy {
        TabletTocPagerView(this, model)
    }

    private val modelLazy = lazy {
        ViewModelProvider(this).get(TocModel::class.java)
    }

    /**
     * Set by onNewIntent for an explore action and cleared, together with pendingExtras, by
     * onResumeFragments once applied.
     */
    private var pendingExplore = false
    private var pendingExtras: Bundle? = null

    private val model: TocModel by modelLazy
    internal val presenter: TabletTocPagerView by presenterLazy

    /**
     * Holds the filter, sort order, search text, reorder flag and selected page, and serves both
     * as TocView state and as the notifications sub-tab model. It starts at ALL, USER_DEFINED,
     * empty text, page 0 and reordering off.
     */
    class TocModel : ActivityViewModel(), TocView.TocState, NotificationsTab.SubTabModel {
        private var filter = TocView.TocFilter.ALL
        private var sort = TocView.TocSortOrder.USER_DEFINED
        private var query: CharSequence = ""
        override var currentPage: Int = 0
        private var enabled: Boolean = false


        override fun getSearchText(): CharSequence {
            return query
        }

        override fun setSearchText(query: CharSequence) {
            this.query = query
        }

        override fun getSortOrder(): TocView.TocSortOrder {
            return sort
        }

        override fun setSortOrder(sort: TocView.TocSortOrder) {
            this.sort = sort
        }

        override fun getFilter(): TocView.TocFilter {
            return filter
        }

        override fun setFilter(filter: TocView.TocFilter) {
            this.filter = filter
        }

        override fun canReorder(): Boolean {
            return enabled
        }

        /**
         * canReorder returns this flag, so reordering is allowed only after setUnfiltered(true).
         */
        override fun setUnfiltered(enabled: Boolean) {
            this.enabled = enabled
        }


        override fun onPageSelected(page: Int) {
            this.currentPage = page
        }
    }

    override fun createViewModel(): TabletTocActivity.TocModel? {
        return model
    }

    override fun getScreenName(): String {
        return "tablet_toc"
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The explore request recorded by onNewIntent is applied only here, after fragments have
        // resumed, and is then cleared so it runs once.
        if (pendingExplore) {
            presenter.restoreFromBundle(pendingExtras)
            pendingExtras = null
            pendingExplore = false
        }
    }

    override fun onCreate(b: Bundle?) {
        setBottomSheetEnabled(true)
        super.onCreate(b)
        launchedByFlipboard = true
        touchEnabled = false

        setContentView(presenter.view)
        setFlipView(presenter.view)

        val intent = intent
        // A missing extra or a name that is not a TocAction leaves action null, so no branch runs.
        val action = AppUtils.getStringExtra(intent, "extra_action_name")?.let { parseAction(it) }
        action?.let {
            when (it) {
                TabletTocActivity.TocAction.OPEN_PROFILE -> {
                    presenter.reloadPages()
                }
                TabletTocActivity.TocAction.OPEN_TILES_PAGE -> {
                    presenter.scrollToStartPage()
                }
                TabletTocActivity.TocAction.OPEN_EXPLORE -> {
                    presenter.restoreFromBundle(intent.getBundleExtra("extra_action_extras"))
                }
                TabletTocActivity.TocAction.OPEN_NOTIFICATIONS -> {
                    presenter.bindModel()
                }
            }
        }

        val user = FlipboardManager.instance.user
        // User info is refreshed only when the session reports that a refresh is due at the
        // current time.
        if (user.shouldRefreshUserInfo(System.currentTimeMillis())) {
            user.refreshUserInfo(null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Only OPEN_EXPLORE is acted on for a new intent, and its extras wait for
        // onResumeFragments; every other action is ignored.
        val action = AppUtils.getStringExtra(intent, "extra_action_name")?.let { parseAction(it) }

        when (action) {
            TabletTocActivity.TocAction.OPEN_EXPLORE -> {
                pendingExplore = true
                pendingExtras = intent.getBundleExtra("extra_action_extras")
            }
            else -> Unit
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        (savedInstanceState.getParcelable<Parcelable>("presenter_state"))?.let { presenterState ->
            presenter.restoreState(presenterState)
        }
    }

    override fun onResume() {
        super.onResume()
        FlipboardAccountHelper.UpdatePrompter.prompt(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under presenter_state, the key that onRestoreInstanceState reads back.
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name, which becomes null; for
     * example, OPEN_EXPLORE yields the constant, while open_explore yields null.
     */
    private fun parseAction(name: String): TabletTocActivity.TocAction? {
        return try {
            TabletTocActivity.TocAction.valueOf(name)
        } catch (e: IllegalArgumentException) {
            null
        }

    }

    companion object {

        fun createIntent(context: Context, action: TabletTocActivity.TocAction? = null): Intent {
            val i = Intent(context, TabletTocActivity::class.java)
            // NEW_TASK with CLEAR_TASK starts the activity in a fresh task and finishes any
            // activities already in it. With no action, no extra is written, so onCreate applies
            // nothing.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            action?.let {
                i.putExtra("extra_action_name", it.name)
            }
            return i
        }
    }
}
