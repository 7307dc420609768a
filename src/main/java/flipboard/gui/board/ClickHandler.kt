/*
 * Wraps a lambda as a View.OnClickListener, passing each clicked view to it.
 */
package flipboard.gui.board

import android.view.View

internal class ClickHandler internal constructor(private val listener: (view: View) -> Unit) :
    View.OnClickListener {
    override fun onClick(view: View) {
        listener(view)
    }
}
