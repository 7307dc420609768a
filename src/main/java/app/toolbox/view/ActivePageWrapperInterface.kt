package app.toolbox.view

import app.util.view.Activatable

/** A container of a feed's views that tells them when its page becomes the visible one (or stops being it). */
interface ActivePageWrapperInterface : Activatable {
    /** Shows or hides the page's content as [visible] says; returns the state applied. */
    fun setVisible(visible: Boolean): Boolean

    /** The page is shown or left ([flipboard.flip.FlipAnimator]): the container tells its views itself. */
    override fun onActiveChanged(active: Boolean) = setVisible(active)
}
