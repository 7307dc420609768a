/*
 * Declares a one-method contract for any type that can report an integer count.
 */
package flipboard.gui

interface Countable {
    /**
     * Nothing here enforces a range, so callers should not assume the count is non-negative.
     */
    fun count(): Int
}
