/*
 * Wraps a section link as a home item tagged with the SECTION_ROW view type.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink

class SectionRowItem(val sectionLink: ValidSectionLink) : HomeItem(HomeContentAdapter.Companion.ViewType.SECTION_ROW)
