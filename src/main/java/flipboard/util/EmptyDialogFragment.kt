/*
 * Declares a final subclass of DefaultUtil that adds no members of its own.
 */
package flipboard.util

class EmptyDialogFragment : DefaultUtil()
