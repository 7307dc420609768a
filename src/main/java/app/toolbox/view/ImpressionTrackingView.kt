package app.toolbox.view

import app.util.view.Activatable
import flipboard.util.VisibilityHelper

/** An ad view of the home feed that logs its own impression and hears when it is in or out of sight. */
interface ImpressionTrackingView : Activatable, VisibilityHelper.VisibilityListener {
    fun trackImpression()

    fun onVisibilityChanged(visible: Boolean): Boolean

    /** Its row is shown or left ([flipboard.flip.FlipAnimator]). */
    override fun onActiveChanged(active: Boolean) = onVisibilityChanged(active)

    /** Its [VisibilityHelper] sees it come into sight. */
    override fun onVisible() = trackImpression()
}
