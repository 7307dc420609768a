/*
 * Rx predicate for section fetch streams. It passes only fetch-started, item-emitted, fetch-ended
 * and fetch-error events and returns false for any other FetchEvent subtype.
 */
package flipboard.gui.search

import flipboard.service.Section
import io.reactivex.functions.Predicate

internal object SectionEventFilter : Predicate<Section.FetchEvent> {
    override fun test(it: Section.FetchEvent): Boolean {
        return (it is Section.FetchEvent.FetchStarted ||
                it is Section.FetchEvent.ItemEmitted ||
                it is Section.FetchEvent.FetchEnded ||
                it is Section.FetchEvent.FetchError)
    }

}
