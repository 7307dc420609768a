package app.util.display

/** A view of a feed told when it comes into or out of sight ([onVisibilityChanged]) and when it is shown ([onDisplayed]). */
interface Displayable {
    /** Returns whether it is now seen. */
    fun onVisibilityChanged(visible: Boolean): Boolean

    fun onDisplayed()
}
