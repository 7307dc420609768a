/*
 * Holds feed header and numbering settings; every field has a default: an empty id list, null
 * header text, and both flags false.
 */
package flipboard.model

import common.model.BaseModel

class NglFeedConfig(
    val remoteIds: List<String> = emptyList(),
    val headerImageURL: String? = null,
    val headerAuthorRemoteId: String? = null,
    val headerAuthorAvatarURL: String? = null,
    val headerAuthorName: String? = null,
    val headerDescription: String? = null,
    val hideHeaderBrackets: Boolean = false,
    val numberFirst10Items: Boolean = false
) : BaseModel()
