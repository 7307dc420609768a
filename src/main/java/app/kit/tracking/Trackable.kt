package app.kit.tracking

/** A view whose showing is logged for the item it shows, when [isTrackable]. */
interface Trackable {
    val isTrackable: Boolean
}
