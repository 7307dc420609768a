/*
 * Declares an open subclass of BaseHelper that adds no members of its own.
 */
package flipboard.util

open class DefaultUtil : BaseHelper() {
}
