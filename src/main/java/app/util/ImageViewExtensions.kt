package app.util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/** Shows [drawable], or hides the image view when there is none. */
fun ImageView.setImageDrawableOrHide(drawable: Drawable?) {
    setImageDrawable(drawable)
    visibility = if (drawable == null) View.GONE else View.VISIBLE
}
