/*
 * Extension that sets start, top, end and bottom margins on MarginLayoutParams.
 */
package flipboard.gui

import android.view.ViewGroup

fun ViewGroup.MarginLayoutParams.setMarginsRelative(start: Int, top: Int, end: Int, bottom: Int) {
    marginStart = start
    topMargin = top
    marginEnd = end
    bottomMargin = bottom
    // Resolving maps the start and end margins onto left and right for the current direction.
    resolveLayoutDirection(layoutDirection)
}
