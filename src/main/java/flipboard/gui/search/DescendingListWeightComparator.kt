/*
 * Orders search results by categoryListWeight, largest first, because o2 is passed before o1; any
 * element that is not a SearchResultItem throws ClassCastException.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class DescendingListWeightComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as SearchResultItem).categoryListWeight, (o1 as SearchResultItem).categoryListWeight)
    }
}
