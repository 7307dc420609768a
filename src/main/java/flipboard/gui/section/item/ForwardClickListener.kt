/*
 * Passes a click on any view through to the given AutoPlayVideoItemView.
 */
package flipboard.gui.section.item

import android.view.View

internal class ForwardClickListener(private val target: AutoPlayVideoItemView) : View.OnClickListener {
    override fun onClick(view: View) {
        target.performClick()
    }
}
