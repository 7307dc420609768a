package app.board.layout

import flipboard.model.ValidItem
import flipboard.service.FlipboardManager

/** The size of an item that the server left undefined: the user's item density override, else medium. */
object DefaultSize {
    fun get(): ValidItem.Size = when (FlipboardManager.instance.user.prominenceOverride?.lowercase()) {
        "small" -> ValidItem.Size.Small
        "large" -> ValidItem.Size.Large
        else -> ValidItem.Size.Medium
    }
}
