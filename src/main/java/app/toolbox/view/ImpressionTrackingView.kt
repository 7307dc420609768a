package app.toolbox.view

/** An ad view of the home feed that logs its own impression and hears when it is in or out of sight. */
interface ImpressionTrackingView {
    fun trackImpression()

    fun onVisibilityChanged(visible: Boolean): Boolean
}
