/*
 * Contract for views that restore Bundle state, refresh, and expose themselves.
 */
package flipboard.gui

import android.os.Bundle
import android.view.View

interface Restorable {
    fun restoreState(savedState: Bundle?, key: String?)
    fun refresh()
    fun getView(): View
}
