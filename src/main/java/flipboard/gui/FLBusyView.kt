package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's spinning busy indicator. */
open class FLBusyView : ProgressBar {
    constructor(context: Context) : super(context) {
        isIndeterminate = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
