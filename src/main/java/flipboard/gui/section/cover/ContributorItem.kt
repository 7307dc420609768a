package flipboard.gui.section.cover

import flipboard.model.Image

/** A person shown on a magazine's cover as its author or one of its contributors. */
data class ContributorItem(val name: String, val image: Image? = null)
