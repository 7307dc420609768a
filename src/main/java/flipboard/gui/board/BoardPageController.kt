package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.SectionRefresher

/**
 * A page that shows a section's feed (SectionView, TopicSpaceView, SectionFeedController) inside a host:
 * a carousel page of the home, or a SectionActivity. The host drives its lifecycle and visibility.
 */
interface BoardPageController {
    fun onCreate(savedInstanceState: Bundle?)

    fun onResume()

    fun onDestroy()

    /** Shows or hides the page; [force] applies the state even if it is unchanged. */
    fun setVisible(visible: Boolean, force: Boolean)

    fun isOnFirstPage(): Boolean

    fun scrollToFirstPage()

    fun getCurrentSection(): Section?

    /** The items on screen now. */
    fun getCurrentItems(): List<FeedItem>?

    fun saveState(): Bundle?

    /** Fetches the shown section's feed again from the server. */
    fun refresh() {
        getCurrentSection()?.let { SectionRefresher.refreshSections(listOf(it)) }
    }
}
