package app.board.layout

import android.view.View
import flipboard.gui.section.SectionTracker
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/*
 * INTERIM stand-in for the first-commit SectionFeedController.kt (the scrolling package feed), which stays
 * in src/main/out-list.txt until its closure (AdManager, ThanksHelper, FeedItemMenus, …) is in the build.
 * Only its SectionState interface, as SectionActivity's view model implements it, and its SectionActionListener,
 * as the feed's holders call it. Delete this file when SectionFeedController.kt is brought in.
 */
class SectionFeedController private constructor() {

    interface SectionActionListener {
        fun onRefresh()
        fun onItemClicked(item: ValidItem<FeedItem>, itemView: View)
        fun onItemTapped(item: FeedItem)
        fun onLinkClicked(link: ValidSectionLink, navFrom: String? = null)
        fun onAudioClicked(audioItem: AudioItem<FeedItem>)
        fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem)
        fun onItemShare(item: FeedItem, itemView: View)
        fun onOverflowClicked(item: FeedItem, overflowButton: View, itemView: View, tooltipEligible: Boolean, inListView: Boolean)
        fun onGroupItemClicked(groupItem: FranchiseItem<FeedItem>)
        fun onShareRequested(navFrom: String)
        fun onFlipRequested(navFrom: String)
        fun onProfileMetric(metricType: String)
        fun showOverflowMenu(anchorView: View)
        fun onMagazineCoverClicked()
        fun onMuteClicked()
        fun onLayoutClicked()
    }

    /** State the feeds of one screen share: navigation, where it was opened from, per-section trackers. */
    interface SectionState {
        fun setVisible(visible: Boolean)

        val isNavigating: Boolean

        val lastSeenItemIds: MutableMap<Section, String?>

        val flags: MutableMap<Section, Boolean>

        var navFrom: String

        val viewHolders: MutableMap<Section, SectionTracker>
    }
}
