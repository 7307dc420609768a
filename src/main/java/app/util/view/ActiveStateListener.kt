package app.util.view

/** Told when its page becomes active or inactive; returns the state it took. */
interface ActiveStateListener {
    fun setActive(active: Boolean): Boolean
}
