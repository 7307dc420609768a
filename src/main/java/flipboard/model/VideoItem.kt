package flipboard.model

/**
 * ValidItem with video type.
 */
abstract class VideoItem<T>(core: ItemCore<T>, sourceUrl: String, val title: String, val image: ValidImage?,
							val author: AuthorCore, val duration: Long? = null)
	: ValidClickableItem<T>("video", core, sourceUrl), AuthorInterface by author
