package flipboard.space

import android.os.Bundle
import android.view.View
import app.board.layout.SectionFeedController
import flipboard.activities.BaseActivity
import flipboard.gui.board.BoardPageController
import flipboard.gui.section.SectionView
import flipboard.model.FeedItem
import flipboard.service.Section

/*
 * INTERIM stand-in for the first-commit TopicSpaceView.kt, which stays in src/main/out-list.txt until its
 * closure (SectionFeedController and the app/board/layout holders, TopicSpaceSubsectionsBar, …) is in the
 * build. Same constructor; shows the section in a SectionView (no subsection tabs, no package feed).
 * Delete this file when TopicSpaceView.kt is brought in.
 */
class TopicSpaceView(
    private val activity: BaseActivity,
    private val model: SectionFeedController.SectionState,
    private val section: Section,
    private val navFrom: String,
    private val parentSection: Section? = null,
    private val feedItem: FeedItem? = null,
    private val fullscreen: Boolean,
    private val isCarousel: Boolean,
    private val refreshOffset: Int,
    private val attachFlipView: Boolean,
    private val visibilityCallback: ((Boolean) -> Unit)? = null,
) : BoardPageController {
    private val pageView = SectionView(navFrom, parentSection, parentSection, feedItem, false, section, null, null,
        true, true, false, false, false, false) { activity }
    // in the home carousel, the page starts below the carousel's title strip and header
    val contentView: View = pageView.contentView.apply { if (isCarousel) setPadding(0, refreshOffset, 0, 0) }

    override fun onCreate(savedInstanceState: Bundle?) = pageView.onCreate(savedInstanceState)

    override fun onResume() = pageView.onResume()

    override fun onDestroy() = pageView.onDestroy()

    override fun setVisible(visible: Boolean, force: Boolean) {
        pageView.setVisible(visible, force)
        visibilityCallback?.invoke(visible)
    }

    override fun isOnFirstPage(): Boolean = pageView.isOnFirstPage()

    override fun scrollToFirstPage() = pageView.scrollToFirstPage()

    override fun getCurrentSection(): Section = section

    override fun getCurrentItems(): List<FeedItem>? = pageView.getCurrentItems()

    override fun saveState(): Bundle? = pageView.saveState()
}
