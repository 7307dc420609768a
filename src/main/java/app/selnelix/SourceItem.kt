/*
 * Holds one row's section data and its mutable selection flag.
 */
package app.selnelix

import flipboard.model.Image

class SourceItem(val remoteId: String, val title: String, val subtitle: String?, val image: Image?, val isSelectable: Boolean, var isSelected: Boolean = false)
