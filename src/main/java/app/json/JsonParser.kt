package app.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Type

/**
 * Reads and writes the app's models as JSON, with one shared [Gson].
 */
object JsonParser {
    private val gson: Gson = GsonBuilder().create()

    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? = fromJson(json, cls as Type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeDescriptor<T>): T? = fromJson(json, type.type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? = if (json.isNullOrEmpty()) null else gson.fromJson<T>(json, type)

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)
}
