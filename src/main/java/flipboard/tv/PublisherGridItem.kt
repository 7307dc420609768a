/*
 * Home list item holding section links, tagged with the publisher grid row view type.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

class PublisherGridItem(val sectionLinks: List<ValidSectionLink>) : HomeItem(ViewType.PUBLISHER_GRID_ROW)
