package flipboard.gui.section.item

import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState
import io.reactivex.functions.Predicate

/**
 * Lets through only network states that report the network as available.
 */
internal object AdItemFilter : Predicate<NetworkState> {
    override fun test(state: NetworkState): Boolean = state is NetworkAvailable
}
