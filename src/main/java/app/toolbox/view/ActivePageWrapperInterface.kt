package app.toolbox.view

/** A container of a feed's views that tells them when its page becomes the visible one (or stops being it). */
interface ActivePageWrapperInterface {
    /** Shows or hides the page's content as [visible] says; returns the state applied. */
    fun setVisible(visible: Boolean): Boolean
}
