/*
 * Base for every home list entry; viewType selects the holder that renders it.
 */
package flipboard.tv

import flipboard.tv.HomeContentAdapter.Companion.ViewType

abstract class HomeItem(val viewType: ViewType)
