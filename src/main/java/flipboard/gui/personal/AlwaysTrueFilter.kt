/*
 * A Section predicate that accepts every section, so filtering with it keeps them all.
 */
package flipboard.gui.personal

import flipboard.service.Section

internal object AlwaysTrueFilter : (Section) -> Boolean {
    override fun invoke(section: Section): Boolean {
        return true
    }
}
