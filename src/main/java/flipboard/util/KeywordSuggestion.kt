package flipboard.util

/**
 * A keyword search suggestion.
 */
class KeywordSuggestion(val keyword: String) : SearchSuggestion()
