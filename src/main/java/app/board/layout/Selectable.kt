/*
 * A checked flag that a view or item can read and set.
 */
package app.board.layout

interface Selectable {
    var isChecked: Boolean
}
