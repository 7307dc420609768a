package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** Text view for text that is laid out once per bind (titles and excerpts of items). */
open class FLStaticTextView : FLTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
