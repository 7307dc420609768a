/*
 * Integer view-type codes for search list rows; each subclass passes one to the sealed base
 * constructor.
 */
package flipboard.gui.search

sealed class SearchListItem(val viewType: Int) {
    companion object {
        val STORY = 1
        val TOPIC = 2
        val MAGAZINE = 3
        val PROFILE = 4
        val SOCIAL_TITLE = 5
        val FOOTER = 6
        val DIVIDER = 8
        val POST_ITEM = 9
        val PLACEHOLDER = 10
    }
}
