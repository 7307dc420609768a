/*
 * Holds a header's title and optional link, typed GROUP_HEADER for the adapter.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink
import flipboard.tv.HomeContentAdapter.Companion.ViewType

class GroupHeaderItem(val title: String, val link: ValidSectionLink? = null): HomeItem(ViewType.GROUP_HEADER)
