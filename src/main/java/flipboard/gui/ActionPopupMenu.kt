package flipboard.gui

import android.content.Context
import android.view.MenuItem
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat as i_2

/**
 * Typesafe wrapper for [PopupMenu].
 */
class ActionPopupMenu(context: Context, anchor: View) {
    private val popupMenu = PopupMenu(context, anchor)
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            clickHandlers[item]?.invoke()?.let { true } ?: false
        })
    }

    fun addItem(@StringRes title: Int, enabled: Boolean = true, clickHandler: () -> Unit) {
        val item = popupMenu.menu.add(title).setEnabled(enabled)
        i_2.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun addItem(title: String, clickHandler: () -> Unit) {
        val item = popupMenu.menu.add(title)
        i_2.setContentDescription(item, item.title)
        clickHandlers[item] = clickHandler
    }

    fun show() {
        popupMenu.show()
    }
}
