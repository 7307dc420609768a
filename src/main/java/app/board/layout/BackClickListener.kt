/*
 * Click listener that hands every click on its view to BackNavigationAction.navigateBack.
 */
package app.board.layout

import android.view.View

internal class BackClickListener(private val backAction: BackNavigationAction) : View.OnClickListener {
    override fun onClick(view: View) {
        backAction.navigateBack()
    }
}
