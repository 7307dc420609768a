package flipboard.tv

import flipboard.model.ValidSectionLink

class SectionRowItem protected constructor() : HomeItem(null, null) {

    lateinit var sectionLink: ValidSectionLink
        private set
}
