package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

/** Single-line text input for search queries; the keyboard shows a search key. */
class FLSearchEditText : FLEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setSingleLine(true)
        imeOptions = EditorInfo.IME_ACTION_SEARCH
    }
}
