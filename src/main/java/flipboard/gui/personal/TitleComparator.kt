/*
 * Orders Sections by title, with null titles first; non-Section items fail the cast.
 */
package flipboard.gui.personal

import flipboard.service.Section

class TitleComparator<T> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        return compareValues((left as Section).title, (right as Section).title)
    }
}
