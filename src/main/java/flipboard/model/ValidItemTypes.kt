package flipboard.model

/** An activity (a like, share …) on another item. */
class ActivityItem<T>(
    core: ItemCore<T>,
    val author: AuthorCore,
    val item: ValidItem<T>
) : ValidItem<T>(ValidItem.TYPE_ACTIVITY, core), AuthorInterface by author

/** An item of a type this version of the app doesn't know; it can only be opened. */
class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String) : ValidClickableItem<T>(ValidItem.TYPE_UNKNOWN, core, sourceUrl)

/** An album of images. */
class AlbumItem<T>(
    core: ItemCore<T>,
    val author: AuthorCore,
    val title: String,
    val description: String?,
    val images: List<ValidImage>,
    sourceUrl: String
) : ValidClickableItem<T>(ValidItem.TYPE_ALBUM, core, sourceUrl), AuthorInterface by author

/** A piece of audio (a podcast episode, a song). */
class AudioItem<T>(
    core: ItemCore<T>,
    val author: AuthorCore,
    val audioUrl: String,
    val title: String?,
    val artist: String?,
    val source: String?,
    val description: String?,
    val albumArtImage: ValidImage?
) : ValidItem<T>(ValidItem.TYPE_AUDIO, core), AuthorInterface by author

/** The cover of a section, at the top of its feed. */
class SectionCoverItem<T>(
    core: ItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>(ValidItem.TYPE_SECTION_COVER, core), AuthorInterface by author

/** An item that opens another section. */
class SectionLinkItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    val author: AuthorCore
) : ValidClickableItem<T>(ValidItem.TYPE_SECTION, core, sourceUrl), AuthorInterface by author

/** A group (franchise) of items shown together under a title. */
class FranchiseItem<T>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ValidItem<T>>,
    val sectionLink: ValidSectionLink?,
    val hasCustomNumbering: Boolean,
    val description: String?,
    val listStyle: String?
) : ValidItem<T>(ValidItem.TYPE_GROUP, core)
