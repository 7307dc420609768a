package flipboard.model

/** A [ValidItem] that opens [sourceUrl] when tapped. */
abstract class ValidClickableItem<T>(type: String, core: ItemCore<T>, val sourceUrl: String) : ValidItem<T>(type, core)
