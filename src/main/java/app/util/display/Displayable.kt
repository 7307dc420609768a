package app.util.display

import app.util.view.Activatable

/** A view of a feed told when it comes into or out of sight ([onVisibilityChanged]) and when it is shown ([onDisplayed]). */
interface Displayable : Activatable {
    /** Returns whether it is now seen. */
    fun onVisibilityChanged(visible: Boolean): Boolean

    fun onDisplayed()

    /** It is shown or hidden ([flipboard.flip.FlipAnimator]). */
    override fun onActiveChanged(active: Boolean) = onVisibilityChanged(active).also { if (active) onDisplayed() }
}
