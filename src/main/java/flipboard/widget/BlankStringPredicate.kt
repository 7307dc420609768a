/*
 * Returns true only for null or zero-length strings; whitespace-only strings pass through.
 */
package flipboard.widget

object BlankStringPredicate : (String?) -> Boolean {
    override fun invoke(p1: String?): Boolean {
        return p1.isNullOrEmpty()
    }
}
