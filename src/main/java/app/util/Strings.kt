@file:JvmName("StringUtil")

package app.util

/** Null when blank, else the string itself. */
fun String.nullIfBlank(): String? = if (isBlank()) null else this

fun nullIfEmpty(text: String?): String? = if (text.isNullOrEmpty()) null else text

fun <T> List<T>.nullIfEmpty(): List<T>? = if (isEmpty()) null else this

fun Collection<*>?.isNotNullOrEmpty(): Boolean = this != null && isNotEmpty()

/** Where [value] lies between [min] (0) and [max] (1). */
fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)

@JvmName("normalizeFloat")
fun Float.normalize(min: Float, max: Float): Float = normalize(this, min, max)
