package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.GridLayout
import android.widget.TextView
import flipboard.gui.section.SectionLauncher
import flipboard.model.Magazine

/** Magazines two a row, at most [maxRows] rows; a tap opens the magazine. */
class StaticMagazineGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GridLayout(context, attrs) {
    var maxRows = 2

    fun setMagazines(magazines: List<Magazine>) {
        removeAllViews()
        columnCount = 2
        magazines.take(maxRows * 2).forEach { magazine ->
            addView(TextView(context).apply {
                text = magazine.title
                setOnClickListener { SectionLauncher.of(magazine.remoteid, magazine.title).launch(context, "comments") }
            })
        }
    }
}
