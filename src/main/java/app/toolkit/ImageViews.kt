@file:JvmName("ImageViews")

package app.toolkit

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/** Shows [drawable], or hides the view (GONE) when there is none. */
fun ImageView.setImageDrawableOrHide(drawable: Drawable?) {
    setImageDrawable(drawable)
    visibility = if (drawable == null) View.GONE else View.VISIBLE
}
