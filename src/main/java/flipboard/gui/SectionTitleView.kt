package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The title of a section in its action bar: its name or masthead logo, and the arrow that opens its sources. */
class SectionTitleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
