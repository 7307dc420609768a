package app.util.paging

/** A view of a feed that floats over it (a floating ad): told when its floating state shows it or hides it. */
interface FlipListener {
    /** Returns whether it is now seen. */
    fun onFloaterStateChanged(newState: Boolean): Boolean
}
