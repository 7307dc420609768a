package lib.util.cache

import app.json.JsonParser
import java.io.File
import java.lang.reflect.Type

/** Keeps values as JSON, one file per key, in [dir]. */
class FileStorage(private val dir: File, private val json: JsonParser) {

    fun read(key: String, type: Type): Any? = readText(key)?.let { json.fromJson<Any>(it, type) }

    fun readText(key: String): String? = File(dir, key).takeIf { it.exists() }?.readText()

    fun write(key: String, value: Any) {
        File(dir, key).writeText(json.toJson(value))
    }

    fun delete(key: String) {
        File(dir, key).delete()
    }

    fun keys(): List<String> = dir.list()?.toList() ?: emptyList()
}
