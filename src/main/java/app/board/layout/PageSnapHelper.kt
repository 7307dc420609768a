package app.board.layout

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Lets a list come to rest with a full-page row ([isFullPage]) filling the screen; other rows scroll freely. */
class PageSnapHelper(private val isFullPage: (View) -> Boolean) : LinearSnapHelper() {
    fun attach(recyclerView: RecyclerView) = attachToRecyclerView(recyclerView)

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? =
        super.findSnapView(layoutManager)?.takeIf(isFullPage)
}
