/*
 * Routes a toolbar menu click through the toolbar's listeners in order, stopping at the first one
 * that reports the click handled.
 */
package flipboard.gui.actionbar

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

internal class MenuItemClickDispatcher(private val toolbar: FLToolbar) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Stays false when the listener list is empty or every listener declines.
        var handled = false
        for (listener in toolbar.menuItemListeners) {
            handled = listener.onMenuItemClick(item)
            if (handled) {
                break
            }
        }
        return handled
    }
}
