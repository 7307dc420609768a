package app.toolbox

import android.view.View

/** Keeps toolbars (and other header views) that pages may take and reuse instead of inflating new ones. */
interface ToolbarSource {
    val views: MutableList<View>
}
