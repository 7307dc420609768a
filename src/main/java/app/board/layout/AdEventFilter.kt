/*
 * Rx predicate that passes only IMPRESSION ad events and drops every other event.
 */
package app.board.layout

import flipboard.service.AdManager2.AdEvent
import io.reactivex.functions.Predicate

internal object AdEventFilter: Predicate<AdEvent> {
    override fun test(it: AdEvent): Boolean = it == AdEvent.IMPRESSION
}
