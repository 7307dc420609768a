/*
 * Sealed base for the events that observeState emits.
 */
package flipboard.io

sealed class NetworkState
