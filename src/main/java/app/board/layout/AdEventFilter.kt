package app.board.layout

import app.toolkit.events.AdEvent
import io.reactivex.functions.Predicate

internal object AdEventFilter: Predicate<AdEvent> {
    override fun test(it: AdEvent): Boolean = it is AdEvent.Impression
}
