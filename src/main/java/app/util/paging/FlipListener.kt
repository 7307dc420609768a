package app.util.paging

import app.util.view.Activatable

/** A view of a feed (a native ad) told when it is shown or hidden. */
interface FlipListener : Activatable {
    /** Returns whether it is now seen. */
    fun onFloaterStateChanged(newState: Boolean): Boolean

    /** Its row is shown or left ([flipboard.flip.FlipAnimator]). */
    override fun onActiveChanged(active: Boolean) = onFloaterStateChanged(active)
}
