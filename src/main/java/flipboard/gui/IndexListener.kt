/*
 * Callback interface that receives the new integer index when it changes.
 */
package flipboard.gui

interface IndexListener {

    fun onIndexChanged(index: Int)

}
