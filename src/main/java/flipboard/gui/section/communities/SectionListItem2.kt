/*
 * Models the rows of a section list as a sealed set of title, magazine and board items, each
 * tagged with an integer view type.
 */
package flipboard.gui.section.communities

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class SectionListItem2(val type: Int) {
    internal companion object Type {
        const val TITLE = 0
        const val MAGAZINE = 1
        const val SECTION = 2
    }

    class TitleItem(val title: String) : SectionListItem2(Type.TITLE)

    class MagazineItem(val magazine: Magazine) : SectionListItem2(Type.MAGAZINE)

    class BoardItem(val boardInfo: TocSection) : SectionListItem2(Type.SECTION)
}
