package app.toolbox

import java.io.PrintWriter
import java.io.StringWriter

/**
 * [String.format] with two more conversions for throwables: `%-e` gives the throwable's one-line
 * description and `%-E` its full stack trace.
 */
object Format {
    private val specifier = Regex("%(\\d+\\$)?([-#+ 0,(<]*)(\\d+)?(\\.\\d+)?([tT])?([a-zA-Z%])")

    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        if (!format.contains("%-e") && !format.contains("%-E")) {
            return String.format(format, *args)
        }
        val values = arrayOf(*args)
        var next = 0
        val plain = specifier.replace(format) { match ->
            val conversion = match.groupValues[6]
            if (conversion == "%" || conversion == "n") {
                return@replace Regex.escapeReplacement(match.value)
            }
            val explicit = match.groupValues[1]
            val index = if (explicit.isNotEmpty()) explicit.dropLast(1).toInt() - 1 else next++
            val flags = match.groupValues[2]
            if (flags == "-" && (conversion == "e" || conversion == "E") && match.groupValues[3].isEmpty() &&
                match.groupValues[4].isEmpty() && index in values.indices
            ) {
                val t = values[index]
                values[index] = if (t is Throwable && conversion == "E") stackTrace(t) else t.toString()
                Regex.escapeReplacement("%${explicit}s")
            } else {
                Regex.escapeReplacement(match.value)
            }
        }
        return String.format(plain, *values)
    }

    private fun stackTrace(t: Throwable): String {
        val writer = StringWriter()
        t.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
