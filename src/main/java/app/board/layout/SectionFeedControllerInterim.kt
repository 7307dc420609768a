package app.board.layout

import flipboard.gui.section.SectionTracker
import flipboard.service.Section

/*
 * INTERIM stand-in for the first-commit SectionFeedController.kt (the scrolling package feed), which stays
 * in src/main/out-list.txt until its closure (the app/board/layout holders, AdManager, ThanksHelper, …) is
 * in the build. Only its SectionState interface, as SectionActivity's view model implements it.
 * Delete this file when SectionFeedController.kt is brought in.
 */
class SectionFeedController private constructor() {

    /** State the feeds of one screen share: navigation, where it was opened from, per-section trackers. */
    interface SectionState {
        fun setVisible(visible: Boolean)

        val isNavigating: Boolean

        var navFrom: String

        val flags: MutableMap<Section, Boolean>

        val sectionLabels: MutableMap<Section, String>

        val viewHolders: MutableMap<Section, SectionTracker>
    }
}
