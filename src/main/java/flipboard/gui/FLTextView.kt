package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
open class FLTextView : AppCompatTextView, FLTextIntf {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** Links in the text drawn white over images ([inverted]), else in the brand colour. */
    fun applyInverted(inverted: Boolean) {
        setLinkTextColor(androidx.core.content.ContextCompat.getColor(context, if (inverted) flipboard.app.R.color.white else flipboard.app.R.color.brand_red))
    }
}
