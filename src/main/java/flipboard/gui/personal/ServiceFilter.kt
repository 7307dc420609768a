package flipboard.gui.personal

import flipboard.service.FeedItemTypes
import flipboard.service.SectionsChangedEvent2
import io.reactivex.functions.Predicate

internal object ServiceFilter : Predicate<FeedItemTypes> {
    override fun test(event: FeedItemTypes): Boolean {
        return event is SectionsChangedEvent2
    }
}
