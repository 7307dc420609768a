package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.flip.FlipView

/** Pull to refresh around a feed; over a [FlipView] the pull works only on its first page (later pages flip back). */
class RefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    override fun canChildScrollUp(): Boolean {
        val flipView = getChildAt(childCount - 1) as? FlipView
        return flipView?.let { it.currentPageIndex > 0 } ?: super.canChildScrollUp()
    }
}
