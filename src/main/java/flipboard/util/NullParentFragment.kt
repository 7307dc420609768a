/*
 * Declares a final subclass of SearchSuggestion with nothing added.
 */
package flipboard.util

class NullParentFragment : SearchSuggestion()
