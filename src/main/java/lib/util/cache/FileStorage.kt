package lib.util.cache

import app.json.JsonParser
import java.io.File
import java.lang.reflect.Type
import java.net.URLDecoder
import java.net.URLEncoder

/** Keeps values as JSON, one file per key (the key URL-encoded as its name), in [dir]. */
class FileStorage(private val dir: File, private val json: JsonParser) {

    fun read(key: String, type: Type): Any? = readText(key)?.let { json.fromJson<Any>(it, type) }

    fun readText(key: String): String? = file(key).takeIf { it.exists() }?.readText()

    fun write(key: String, value: Any) {
        file(key).writeText(json.toJson(value))
    }

    fun delete(key: String) {
        file(key).delete()
    }

    fun keys(): List<String> = dir.list()?.map { URLDecoder.decode(it, "UTF-8") } ?: emptyList()

    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))
}
