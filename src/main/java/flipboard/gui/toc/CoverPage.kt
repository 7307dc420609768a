package flipboard.gui.toc

import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import app.resources.ResourceIds
import java.util.Locale

/**
 * The cover of the tablet table of contents (layout tablet_cover_page): the Flipboard name over today's date,
 * with a hint to flip on to the sections.
 */
class CoverPage(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /** Shows today's date. */
    fun refresh() {
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMd")
        findViewById<TextView>(ResourceIds.date).text = DateFormat.format(pattern, System.currentTimeMillis())
    }
}
