package flipboard.tv

import flipboard.model.ValidSectionLink

class SectionRowItem(sectionLink: ValidSectionLink) : HomeItem(HomeContentAdapter.Companion.ViewType.SECTION_ROW) {

    var sectionLink: ValidSectionLink = sectionLink
        private set
}
