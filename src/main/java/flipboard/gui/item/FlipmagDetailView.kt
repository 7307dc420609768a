package flipboard.gui.item

import android.view.View
import app.util.view.Activatable

/** The item detail pages' contract with the views they show (a video ad is one). */
object FlipmagDetailView {
    /** A view shown on a detail page: told whether its page is the current one and whether it is seen. */
    interface DetailListener : Activatable {
        fun setCarouselClickListener(position: Int, onClickListener: View.OnClickListener)

        fun canScroll(direction: Int): Boolean

        fun setIsCurrentPage(isCurrentPage: Boolean)

        fun consumesFlip(): Boolean

        /** Its page is left after [maxProgress] ms of playback: it reports what was watched. */
        fun reportPlaybackMetrics(maxProgress: Long)

        /** Returns whether it is now fully seen. */
        fun onVisibilityChanged(isVisible: Boolean): Boolean

        /** The flip view shows or leaves its page ([flipboard.flip.FlipAnimator]). */
        override fun onActiveChanged(active: Boolean) = onVisibilityChanged(active)
    }
}
