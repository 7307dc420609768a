package flipboard.model

/** What every [ValidItem] has: the item it was made from and its common fields. */
interface CoreInterface<T> {
    val id: String
    val legacyItem: T
    val captionItem: StatusItem<T>?
    val isInGroup: Boolean
    val service: String?
    val dateCreated: Long?
    val contentQuality: String
    val displaySize: ValidItem.Size?
    val sourceDomain: String?
}
