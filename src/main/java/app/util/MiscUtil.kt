package app.util

import com.google.gson.GsonBuilder

/** Odds and ends of the debug screens. */
object MiscUtil {
    private val prettyGson by lazy { GsonBuilder().setPrettyPrinting().serializeNulls().create() }

    /** [obj] as indented JSON, for reading. */
    @JvmStatic
    fun formatJson(obj: Any?): String = prettyGson.toJson(obj)
}
