package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.R

/** The page pulled in before the first (or after the last) page of a feed: it says what letting go will do. */
class PullToRefreshPage(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var notOverFlipTextId = R.string.flip_down_to_refresh
    private var overFlipTextId = R.string.release_to_refresh

    /** Pulled far enough that letting go refreshes (or loads more). */
    var willRefresh: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                update()
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        update()
    }

    fun setStateNotOverFlipTextId(textId: Int) {
        notOverFlipTextId = textId
        update()
    }

    fun setStateOverFlipTextId(textId: Int) {
        overFlipTextId = textId
        update()
    }

    private fun update() {
        findViewById<TextView>(R.id.pull_to_refresh_text)?.setText(if (willRefresh) overFlipTextId else notOverFlipTextId)
        findViewById<ImageView>(R.id.pull_to_refresh_arrow)?.rotation = if (willRefresh) 180f else 0f
    }
}
