package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet

/** The one-line attribution of a small item, where the full action bar doesn't fit. */
class AttributionSmall(context: Context, attrs: AttributeSet? = null) : ItemActionBar(context, attrs)
