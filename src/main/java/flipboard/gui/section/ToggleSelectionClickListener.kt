package flipboard.gui.section

import android.view.View
import android.widget.TextView
import flipboard.activities.BaseActivity

/**
 * Toggles a row of the "show less" tune sheet: marks [root] selected or not, dims the row's [textView],
 * switches [selectView] between [selectedTextRes] and [unselectedTextRes], and tells [callback] the new state.
 */
internal class ToggleSelectionClickListener(
    private val root: View,
    private val textView: TextView,
    private val activity: BaseActivity,
    private val selectView: TextView,
    private val selectedTextRes: Int,
    private val unselectedTextRes: Int,
    private val callback: (Boolean) -> Unit
) : View.OnClickListener {

    override fun onClick(v: View) {
        val selected = !root.isSelected
        root.isSelected = selected
        textView.alpha = if (selected) 0.5f else 1f
        selectView.text = activity.getString(if (selected) selectedTextRes else unselectedTextRes)
        callback(selected)
    }
}
