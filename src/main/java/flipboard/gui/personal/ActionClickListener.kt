/*
 * Wraps a no-argument lambda as a View click listener, running it on each click.
 */
package flipboard.gui.personal

import android.view.View

internal class ActionClickListener(private val action: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        action()
    }
}
