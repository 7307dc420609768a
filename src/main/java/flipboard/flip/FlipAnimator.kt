package flipboard.flip

import android.view.View
import android.view.ViewGroup
import app.util.view.Activatable

/**
 * Tells the views of a page that the page was flipped into view (or out of it), so that they can start or stop
 * what they only do while shown (auto-play, impressions …).
 */
object FlipAnimator {

    /**
     * Walks [view] and its descendants; each [Activatable] found is told of the change and handles its own
     * children (a pager only passes it on to its current page).
     */
    fun setFlipped(view: View?, flipped: Boolean) {
        when (view) {
            is Activatable -> view.onActiveChanged(flipped)
            is ViewGroup -> for (i in 0 until view.childCount) setFlipped(view.getChildAt(i), flipped)
        }
    }
}
