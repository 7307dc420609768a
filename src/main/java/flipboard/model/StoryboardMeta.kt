package flipboard.model

import common.model.BaseModel

/** A storyboard (package) in the list of a user's storyboards. */
class StoryboardMeta(
    val remoteid: String?,
    val title: String?,
    val description: String?,
    val image: Image?
) : BaseModel()
