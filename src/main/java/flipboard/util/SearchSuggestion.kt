package flipboard.util

/**
 * Top class for the different types of search suggestion.
 */
sealed class SearchSuggestion
