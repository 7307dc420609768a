package flipboard.gui.item

/** A view that shows an item's page: the toolbar's web menu and reader-mode button act on it. */
interface ItemDetailView {
    /** The address of the page shown now. */
    val currentUrl: String?

    /** Switches between the page and its reader-mode version. */
    fun toggleReaderMode()
}
