package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

/** An icon tinted in one colour normally and in another when checked (like, flip and follow buttons). */
class FLChameleonImageView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var defaultColor = 0
    private var checkedColor = 0
    private var checked = false

    fun setColorResources(@ColorRes defaultColorRes: Int, @ColorRes checkedColorRes: Int) {
        defaultColor = ContextCompat.getColor(context, defaultColorRes)
        checkedColor = ContextCompat.getColor(context, checkedColorRes)
        updateTint()
    }

    fun setDefaultColor(color: Int) {
        defaultColor = color
        updateTint()
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
        updateTint()
    }

    fun isChecked() = checked

    private fun updateTint() {
        val color = if (checked) checkedColor else defaultColor
        if (color == 0) clearColorFilter() else setColorFilter(color)
    }
}
