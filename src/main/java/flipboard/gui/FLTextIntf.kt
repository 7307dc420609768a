package flipboard.gui

/** A view that shows a text (lets callers set the text of a found view without knowing its class). */
interface FLTextIntf {
    fun setText(text: CharSequence?)
    fun setVisibility(visibility: Int)
    fun setTextColor(color: Int)
}
