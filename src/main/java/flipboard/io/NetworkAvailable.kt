/*
 * Network state variant recording whether the available connection is Wi-Fi.
 */
package flipboard.io

data class NetworkAvailable(val isWifi: Boolean): NetworkState()
