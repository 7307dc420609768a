package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.board.layout.SectionFeedController
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.ActivityViewModel
import flipboard.activities.FlipboardActivity
import flipboard.gui.BottomNavUi
import flipboard.gui.HomeCarouselView
import flipboard.gui.notifications.NotificationsTab
import flipboard.gui.personal.TocView
import flipboard.home.TabletTocActivity
import flipboard.model.FeedItem
import flipboard.gui.section.SectionTracker
import flipboard.service.Section
import java.io.Serializable

/**
 * The phone home: a bottom-navigation shell (BottomNavUi) whose Home tab is the carousel of favourite feeds
 * (HomeCarouselView). Its [CarouselTarget] says which tab, or which page of the carousel, to open on.
 */
class HomeCarouselActivity : FlipboardActivity() {

    lateinit var model: HomeCarouselViewModel
        private set
    private lateinit var homeCarouselView: HomeCarouselView
    lateinit var bottomNavUi: BottomNavUi
        private set

    override fun getScreenName() = "home_carousel"

    override fun createViewModel(): HomeCarouselViewModel {
        model = ViewModelProvider(this).get(HomeCarouselViewModel::class.java)
        return model
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            homeFeedTrace = FirebasePerformance.startTrace("home_feed_load")
            model.applyTarget(intent)
        }
        setBottomSheetEnabled(true) // the board topic sheet and the invite cover show in it
        setContentView(createContent(savedInstanceState))
        // a target's arguments (the Explore tab to open on) reach the page it opens
        if (savedInstanceState == null && model.pageArgs != null) bottomNavUi.selectPage(model.pageIndex, model.pageArgs, null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        model.applyTarget(intent)
        bottomNavUi.selectPage(model.pageIndex, model.pageArgs, null)
    }

    override fun onBackPressed() {
        if (!bottomNavUi.handleBack()) super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselView.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselView.onActivityResult(requestCode, resultCode, data)
    }

    override fun getSection(): Section? = bottomNavUi.getCurrentSection()

    override fun getFeedItems(): List<FeedItem>? = bottomNavUi.getFeedItems()

    /**
     * The bottom-navigation layout that BottomNavUi fills with its five tabs (Home carousel, Following,
     * Explore, Notifications or TV, Profile), opened on [HomeCarouselViewModel.pageIndex].
     */
    private fun createContent(savedInstanceState: Bundle?): View {
        homeCarouselView = HomeCarouselView(this, model, savedInstanceState)
        bottomNavUi = BottomNavUi(this, model, homeCarouselView, savedInstanceState)
        return bottomNavUi.contentView
    }

    /** Where the home opens: the carousel, its board-creation page, the Explore tab on a given tab, or the Profile tab. */
    sealed class CarouselTarget : Serializable {
        class DefaultTarget : CarouselTarget()
        class CreateBoardTarget : CarouselTarget()
        class ContentGuideTarget(val initialTab: String?) : CarouselTarget()
        class ProfileTarget : CarouselTarget()
    }

    /**
     * State of the home screen that outlives configuration changes: the selected bottom-nav page, the carousel
     * page ([getFilter] "section" with [navTitle] the section's remote id, or "create_board"), the page of the
     * notifications tab and the arguments of the page last opened by a target.
     */
    class HomeCarouselViewModel : ActivityViewModel(), SectionFeedController.SectionState, NotificationsTab.SubTabModel {
        var pageIndex = PAGE_HOME
        /** The Following tab's filter, sort order and search. */
        val tocState: TocView.TocState = TabletTocActivity.TocModel()
        var navTitle: String? = null
        override var navFrom: String = "unknown"
        override var isNavigating: Boolean = false
            private set
        override val flags: MutableMap<Section, Boolean> = mutableMapOf()
        override val lastSeenItemIds: MutableMap<Section, String?> = mutableMapOf()
        override val viewHolders: MutableMap<Section, SectionTracker> = mutableMapOf()
        var pageArgs: Bundle? = null
        override var currentPage = 0
            private set
        private var filter: String? = null

        fun getFilter(): String? = filter

        fun setFilter(filter: String) {
            this.filter = filter
        }

        override fun setVisible(visible: Boolean) {
            isNavigating = visible
        }

        override fun onPageSelected(index: Int) {
            currentPage = index
        }

        fun applyTarget(intent: Intent) {
            navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "unknown"
            when (val target = intent.getSerializableExtra(EXTRA_TARGET) as? CarouselTarget) {
                is CarouselTarget.CreateBoardTarget -> {
                    pageIndex = PAGE_HOME
                    setFilter("create_board")
                    navTitle = null
                }
                is CarouselTarget.ContentGuideTarget -> {
                    pageIndex = PAGE_EXPLORE
                    pageArgs = Bundle().apply { putString(EXTRA_CONTENT_GUIDE_TAB, target.initialTab) }
                }
                is CarouselTarget.ProfileTarget -> pageIndex = PAGE_PROFILE
                else -> pageIndex = PAGE_HOME
            }
        }
    }

    companion object {
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_TARGET = "extra_carousel_target"
        const val EXTRA_CONTENT_GUIDE_TAB = "extra_content_guide_target_group_id"
        /** Bottom-nav indices (BottomNavUi.NAV_LEFT_ITEM_INDEX and NAV_MIDDLE_ITEM_INDEX). */
        private const val PAGE_HOME = 0
        private const val PAGE_EXPLORE = 2
        private const val PAGE_PROFILE = 4

        /** Times the home from its creation to the first items shown in the home feed. */
        private var homeFeedTrace: Trace? = null

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String, target: CarouselTarget = CarouselTarget.DefaultTarget()): Intent {
            return Intent(context, HomeCarouselActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_TARGET, target)
        }

        /** Adds attributes to the home-feed trace and stops it; only the first call after a start counts. */
        @JvmStatic
        fun setHomeFeedTrace(block: Trace.() -> Unit) {
            val trace = homeFeedTrace ?: return
            homeFeedTrace = null
            trace.block()
            trace.stop()
        }
    }
}
