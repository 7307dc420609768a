package app.util

import java.io.File

/** Numbers, null-or-empty checks and typed reads from untyped maps (server replies). */
object MathUtil {

    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun isNullOrEmpty(text: CharSequence?): Boolean = text == null || text.isEmpty()

    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = isNullOrEmpty(text)

    @JvmStatic
    fun max(values: IntArray): Int = values.maxOrNull() ?: 0

    /** The smallest power of two that is at least [value] (1 for values below 1). */
    @JvmStatic
    fun nextPowerOfTwo(value: Int): Int {
        var n = 1
        while (n < value) n = n shl 1
        return n
    }

    @JvmStatic
    fun getString(map: Map<String, *>?, key: String, default: String?): String? = map?.get(key) as? String ?: default

    @JvmStatic
    fun getBoolean(map: Map<String, *>?, key: String, default: Boolean): Boolean = when (val v = map?.get(key)) {
        is Boolean -> v
        is String -> v.toBoolean()
        else -> default
    }

    /** Deletes [dir] and everything in it. */
    @JvmStatic
    fun deleteDir(dir: File): Boolean = dir.deleteRecursively()

    /** The SHA-1 of [text] in hex (how addresses are sent to the server without revealing them). */
    @JvmStatic
    fun hash(text: String): String =
        java.security.MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A service's id as a name to show: "twitter" -> "Twitter". */
    @JvmStatic
    fun formatServiceName(service: String?): String = service.orEmpty().replaceFirstChar { it.titlecase() }
}
