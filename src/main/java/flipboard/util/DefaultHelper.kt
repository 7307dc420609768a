/*
 * Declares a final subclass of BaseHelper that adds no members.
 */
package flipboard.util

class DefaultHelper : BaseHelper()
