package app.toolbox.view

import android.view.View

/** A view that its container keeps and shows again rather than building anew. */
interface ReusableView {
    val view: View
}
