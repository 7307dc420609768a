package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
open class FLTextView : AppCompatTextView, FLTextIntf {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Styles the text's links for a dark background ([inverted]) or a light one. */
    fun applyInverted(inverted: Boolean) =
        setLinkTextColor(if (inverted) android.graphics.Color.WHITE else androidx.core.content.ContextCompat.getColor(context, flipboard.app.R.color.brand_red))
}
