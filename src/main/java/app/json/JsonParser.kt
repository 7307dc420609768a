package app.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Closeable
import java.io.File
import java.io.IOException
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

    /** Same as [fromBytes]. */
    @JvmStatic
    fun <T> fromJson(bytes: ByteArray?, cls: Class<T>): T? = fromBytes(bytes, cls)

    @JvmStatic
    fun <T> fromStream(stream: InputStream, cls: Class<T>): T? = fromStream(stream, cls as Type)

    @JvmStatic
    fun <T> fromStream(stream: InputStream, type: TypeDescriptor<T>): T? = fromStream(stream, type.type)

    private fun <T> fromStream(stream: InputStream, type: Type): T? =
        InputStreamReader(stream, Charsets.UTF_8).use { gson.fromJson<T>(it, type) }

    /** Same as [fromStream]. */
    @JvmStatic
    fun <T> parse(stream: InputStream, cls: Class<T>): T? = fromStream(stream, cls)

    /** The objects of a stream of JSON values one after another (as some feed calls answer), read as they are asked for. */
    @JvmStatic
    fun <T> streamObjects(stream: InputStream, cls: Class<T>): JsonObjectStream<T> = JsonObjectStream(stream, cls)

    /** Same as [streamObjects]. */
    @JvmStatic
    fun <T> readStream(stream: InputStream, cls: Class<T>): JsonObjectStream<T> = streamObjects(stream, cls)

    /** The object saved in [file], or null when the file can't be read or doesn't hold one. */
    @JvmStatic
    fun <T> readFromFile(file: File, cls: Class<T>): T? = try {
        file.reader(Charsets.UTF_8).use { gson.fromJson(it, cls) }
    } catch (e: IOException) {
        null
    } catch (e: JsonParseException) {
        null
    }

    @JvmStatic
    fun writeToFile(obj: Any?, file: File) {
        file.writer(Charsets.UTF_8).use { gson.toJson(obj, it) }
    }

    @JvmStatic
    fun toJson(obj: Any?): String = gson.toJson(obj)

    /** Same as [toJson]. */
    @JvmStatic
    fun toJsonString(obj: Any?): String = toJson(obj)

    @JvmStatic
    fun toBytes(obj: Any?): ByteArray = toJson(obj).toByteArray(Charsets.UTF_8)
}

/** Reads JSON values of one class, one after another, from a stream. */
class JsonObjectStream<T>(stream: InputStream, private val cls: Class<T>) : Iterator<T>, Closeable {
    private val reader = JsonReader(InputStreamReader(stream, Charsets.UTF_8)).apply { isLenient = true }

    override fun hasNext(): Boolean = reader.peek() != JsonToken.END_DOCUMENT

    override fun next(): T = JsonParser.instance().fromJson(reader, cls)

    override fun close() = reader.close()
}

/** This iterator as an [Iterable] (that can be iterated once). */
fun <T> Iterator<T>.toIterable(): Iterable<T> = Iterable { this }

/** This object (or collection, or map) as JSON. */
fun Any?.toJson(): String = JsonParser.toJson(this)
