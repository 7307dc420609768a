/*
 * Redirects a tap on a child view to a click on the owning PostCoverView.
 */
package flipboard.gui.section.item

import android.view.View

internal class ViewClickForwarder(private val owner: PostCoverView) : View.OnClickListener {
    override fun onClick(v: View) {
        owner.performClick()
    }
}
