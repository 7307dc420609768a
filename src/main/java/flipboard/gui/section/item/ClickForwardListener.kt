/*
 * Forwards any click on a view to the PostItemView as that view's own click.
 */
package flipboard.gui.section.item

import android.view.View

internal class ClickForwardListener(private val target: PostItemView) : View.OnClickListener {
    override fun onClick(view: View) {
        target.performClick()
    }
}
