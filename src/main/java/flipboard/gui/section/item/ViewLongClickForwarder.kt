/*
 * Redirects a long press on a child view to the owning PostCoverView and returns its result.
 */
package flipboard.gui.section.item

import android.view.View

internal class ViewLongClickForwarder(private val owner: PostCoverView) : View.OnLongClickListener {
    override fun onLongClick(v: View) = owner.performLongClick()
}
