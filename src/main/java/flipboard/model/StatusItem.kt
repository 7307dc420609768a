package flipboard.model

/** A status update: a text, with links to the sections it mentions. */
class StatusItem<T>(
    core: ItemCore<T>,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    val author: AuthorCore?,
    val listStyle: String?
) : ValidItem<T>("status", core)
