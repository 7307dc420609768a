package flipboard.service

/** Feeds aren't fetched in the background while the network is held back (app paused) or turned off by the user. */
fun UserSession.isRefreshSuspended(): Boolean {
    val network = FlipboardManager.instance.networkManager
    return network.isPaused || !network.isNetworkEnabled
}
