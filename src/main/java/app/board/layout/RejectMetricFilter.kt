/*
 * Metric filter that returns false for every input, null included.
 */
package app.board.layout

internal object RejectMetricFilter: (String?) -> Boolean {
    override fun invoke(p1: String?): Boolean {
        return false
    }
}
