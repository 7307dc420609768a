package flipboard.service

/** Thrown when a favourite can't be added because the user already has the most the server allows. */
class MaxFavoritesException : Exception()
