/*
 * Holds a section link's read-only properties, where only remoteId is required and the others
 * default to the unknown type, null or false.
 */
package flipboard.model

/**
 * A validated link to another section.
 */
open class ValidSectionLink(
    val remoteId: String,
    val type: String = TYPE_UNKNOWN,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: IntArray? = null
) {

    companion object {
        /**
         * Default type when the caller supplies none.
         */
        const val TYPE_UNKNOWN = "unknown"
    }
}
