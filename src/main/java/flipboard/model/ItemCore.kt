/*
 * Implements CoreInterface<T> by storing each of its members as a read-only constructor property,
 * with no added logic.
 */
package flipboard.model

class ItemCore<T>(
    override val id: String,
    override val legacyItem: T,
    override val captionItem: StatusItem<T>?,
    override val isInGroup: Boolean,
    override val service: String?,
    override val dateCreated: Long?,
    override val contentQuality: String,
    override val displaySize: ValidItem.Size?,
    override val sourceDomain: String?
) : CoreInterface<T>
