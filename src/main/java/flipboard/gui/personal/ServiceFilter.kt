/*
 * An RxJava predicate that passes only TargetHolder events that are SectionsChangedEvent2
 * instances and drops every other event.
 */
package flipboard.gui.personal

import flipboard.service.TargetHolder
import flipboard.service.SectionsChangedEvent2
import io.reactivex.functions.Predicate

internal object ServiceFilter : Predicate<TargetHolder> {
    override fun test(event: TargetHolder): Boolean {
        return event is SectionsChangedEvent2
    }
}
