/*
 * Builds and lazily caches one case-insensitive whole-word regex per language code from its
 * keyword set, kept alongside a set of domains.
 */
package flipboard.model

import common.model.BaseModel
import androidx.collection.ArrayMap
import java.util.regex.Pattern

class BrandSafetyKeys(val domains: Set<String> = setOf(), private val keywords: Map<String, Set<String>> = mapOf()) : BaseModel() {
    // Compiled patterns cached per language code
    @Transient private val regexMap = ArrayMap<String, Pattern>()
    private fun asRegexPattern(collection: Collection<String>): Pattern {
        // Each word is quoted and wrapped in word boundaries, so {"ad","x"} becomes
        // (?i)\b\Qad\E\b|\b\Qx\E\b.
        val regexString = "(?i)${collection.joinToString("|") { word -> """\b${Pattern.quote(word)}\b""" }}"
        return Pattern.compile(regexString)
    }

    /**
     * Synchronized because the ArrayMap cache is not thread-safe; a language with no keywords
     * compiles from an empty set, and that result is cached too.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        return regexMap.getOrPut(languageCode) { asRegexPattern(keywords[languageCode] ?: setOf()) }
    }

}
