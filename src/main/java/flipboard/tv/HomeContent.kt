/*
 * Carries one home entry's optional type, section id and group.
 */
package flipboard.tv

class HomeContent(
    val type: String? = null,
    val sectionId: String? = null,
    val group: String? = null
)
