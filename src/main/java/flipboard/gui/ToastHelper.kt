package flipboard.gui

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short messages shown over the current screen: `ToastHelper.show(context, text)` or `ToastHelper(context, text).show()`. */
class ToastHelper @JvmOverloads constructor(private val context: Context, private var text: CharSequence? = null) {

    fun setText(@StringRes textRes: Int) {
        text = context.getText(textRes)
    }

    fun show() {
        text?.let { show(it) }
    }

    fun show(message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** Errors stay on screen longer. */
    fun showError(message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun show(context: Context, message: CharSequence) = ToastHelper(context).show(message)

        @JvmStatic
        fun showError(context: Context, message: CharSequence) = ToastHelper(context).showError(message)
    }
}
