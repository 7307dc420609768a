/*
 * Describes one media file; width and height default to 0 when omitted.
 */
package flipboard.model

import common.model.BaseModel

class MediaFile(val type: String?, val uri: String?, val width: Int = 0, val height: Int = 0) : BaseModel()
