/*
 * Rx predicate that passes only FetchEnded events and drops every other section fetch event.
 */
package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.functions.Predicate

internal object LoginSectionFilter : Predicate<Section.FetchEvent> {
  override fun test(it: Section.FetchEvent): Boolean {
    return it is Section.FetchEvent.FetchEnded
  }
}
