/*
 * Orders search results by categoryWeight, largest first, because o2 is passed before o1 to
 * compareValues.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class DescendingWeightComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as SearchResultItem).categoryWeight, (o1 as SearchResultItem).categoryWeight)
    }

}
