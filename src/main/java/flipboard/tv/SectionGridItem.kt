/*
 * Holds a row's section links, typed SECTION_GRID_ROW for the adapter.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

class SectionGridItem(val sectionLinks: List<ValidSectionLink>) : HomeItem(ViewType.SECTION_GRID_ROW)
