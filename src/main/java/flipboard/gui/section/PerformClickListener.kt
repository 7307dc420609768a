/*
 * Click listener that forwards any click to the target view's performClick.
 */
package flipboard.gui.section

import android.view.View

internal class PerformClickListener constructor(private val target: View) : View.OnClickListener {

  override fun onClick(v: View?) {
    target.performClick()
  }
}
