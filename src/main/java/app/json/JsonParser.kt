package app.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type

/**
 * Reads and writes the app's models as JSON, with one shared [Gson].
 */
object JsonParser {
    private val gson: Gson = GsonBuilder().create()

    /** The shared Gson, e.g. for a Retrofit converter. */
    @JvmStatic
    fun instance(): Gson = gson

    @JvmStatic
    fun serializer(): Gson = gson

    @JvmStatic
    fun <T> fromJson(json: String?, cls: Class<T>): T? = fromJson(json, cls as Type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: TypeDescriptor<T>): T? = fromJson(json, type.type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Type): T? = if (json.isNullOrEmpty()) null else gson.fromJson<T>(json, type)

    /** Same as [fromJson]. */
    @JvmStatic
    fun <T> parse(json: String?, cls: Class<T>): T? = fromJson(json, cls)

    @JvmStatic
    fun <T> fromBytes(bytes: ByteArray?, cls: Class<T>): T? = bytes?.let { fromJson(String(it, Charsets.UTF_8), cls) }

    @JvmStatic
    fun <T> fromStream(stream: InputStream, cls: Class<T>): T? = fromStream(stream, cls as Type)

    @JvmStatic
    fun <T> fromStream(stream: InputStream, type: TypeDescriptor<T>): T? = fromStream(stream, type.type)

    private fun <T> fromStream(stream: InputStream, type: Type): T? =
        InputStreamReader(stream, Charsets.UTF_8).use { gson.fromJson<T>(it, type) }

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)

    /** Same as [toJson]. */
    @JvmStatic
    fun toJsonString(obj: Any?): String = toJson(obj)

    @JvmStatic
    fun toBytes(obj: Any?): ByteArray = toJson(obj).toByteArray(Charsets.UTF_8)
}

/** This object (or collection, or map) as JSON. */
fun Any?.toJson(): String = JsonParser.toJson(this)
