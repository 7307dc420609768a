package app.util.view

/**
 * A view that wants to know when the page it sits on becomes the active (shown) page or stops being it.
 * It passes the change on to the parts of itself that care; [flipboard.flip.FlipAnimator] does not walk below it.
 */
interface Activatable {
    /** Returns the active state the view took. */
    fun onActiveChanged(active: Boolean): Boolean
}
