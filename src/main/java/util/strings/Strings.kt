package util.strings

/** This string without leading and trailing white space, or null when nothing is left. */
fun String.trimmed(): String? = trim().ifEmpty { null }
