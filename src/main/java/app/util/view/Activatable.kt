package app.util.view

/** A view that is told when it becomes the active (shown, in focus) page or stops being it. */
interface Activatable {
    /** Returns the active state the view took. */
    fun onActiveChanged(active: Boolean): Boolean
}
