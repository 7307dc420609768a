/*
 * Passes a long click on any view through to the given PostItemView and returns its result.
 */
package flipboard.gui.section.item

import android.view.View

internal class ForwardLongClickListener(private val target: PostItemView) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return target.performLongClick()
    }
}
