/*
 * Accepts a section whose title contains the query, ignoring case; sections with null titles never
 * match.
 */
package flipboard.gui.personal

import flipboard.service.Section

internal class TitleContainsFilter(private val query: CharSequence) : (Section) -> Boolean {
    override fun invoke(section: Section): Boolean {
        val title = section.title
        return title != null && title.contains(query, true)
    }
}
