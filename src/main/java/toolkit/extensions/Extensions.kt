package toolkit.extensions

/** This string without leading and trailing white space, or null when nothing is left. */
fun String.trimStat(): String? = trim().ifEmpty { null }

/** This list, or null when it is empty. */
fun <T> List<T>.nullIfEmpty(): List<T>? = ifEmpty { null }
