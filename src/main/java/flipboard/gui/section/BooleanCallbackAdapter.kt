package flipboard.gui.section

/** Passes a tune row's selected state on to [callback]. */
internal class BooleanCallbackAdapter(private val callback: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = callback(selected)
}
