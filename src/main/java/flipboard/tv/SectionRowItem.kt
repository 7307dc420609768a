/*
 * Home-list item holding one section link, which SectionRowHolder displays.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink

class SectionRowItem protected constructor() : HomeItem(HomeContentAdapter.Companion.ViewType.SECTION_ROW) {

    lateinit var sectionLink: ValidSectionLink
        private set
}
