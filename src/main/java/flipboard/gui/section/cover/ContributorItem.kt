package flipboard.gui.section.cover

<<<<<<< HEAD
import flipboard.model.Image

/** A person shown on a magazine's cover as its author or one of its contributors. */
data class ContributorItem(val name: String, val image: Image?)
=======
/** One contributor of a magazine, as its cover's byline names them. */
data class ContributorItem(val name: String)
>>>>>>> main
