/*
 * Response wrapper holding a list of StoryboardMeta named packages, which may be null.
 */
package flipboard.model

import common.model.BaseModel

class ListStoryboardsResponse(val packages: List<StoryboardMeta>?) : BaseModel()
