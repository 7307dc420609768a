package flipboard.gui.section.cover

/** One contributor of a magazine, as its cover's byline names them. */
data class ContributorItem(val name: String)
