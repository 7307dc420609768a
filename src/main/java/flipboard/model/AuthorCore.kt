/*
 * Carries an author's display name, username, section link and image for AuthorInterface; each may
 * be null.
 */
package flipboard.model

data class AuthorCore(
    override val authorDisplayName: String?,
    override val authorSectionLink: ValidSectionLink?,
    override val authorImage: ValidImage?,
    override val authorUsername: String?,
) : AuthorInterface
