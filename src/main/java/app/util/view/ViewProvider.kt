package app.util.view

import android.view.View

/** Something that is shown through a view of its own. */
interface ViewProvider {
    fun getView(): View
}
