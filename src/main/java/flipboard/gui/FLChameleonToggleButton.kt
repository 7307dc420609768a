package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageView

/** An icon that is checked or not (a comment's up and down votes); its owner checks it, a click alone doesn't. */
class FLChameleonToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs), Checkable {
    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        isActivated = checked
    }

    override fun toggle() {
        setChecked(!checked)
    }
}
