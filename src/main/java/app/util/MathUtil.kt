package app.util

/** Numbers and null-or-empty checks. */
object MathUtil {

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun isNullOrEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()
}
