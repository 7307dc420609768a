package flipboard.util

/** Section ids as usage events report them: without the "auth/" prefix of a signed-in feed. */
object SectionIdUtil {
    private const val AUTH_PREFIX = "auth/"

    @JvmStatic
    fun normalize(sectionId: String?): String? =
        if (sectionId != null && sectionId.startsWith(AUTH_PREFIX)) sectionId.substring(AUTH_PREFIX.length) else sectionId
}
