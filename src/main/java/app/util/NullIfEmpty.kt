package app.util

/** The string itself, or null when it is null or empty. */
fun nullIfEmpty(value: String?): String? = if (value.isNullOrEmpty()) null else value
