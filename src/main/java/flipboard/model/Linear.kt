/*
 * Holds a duration string plus lists of media files, tracking events and video clicks, each
 * nullable.
 */
package flipboard.model

import common.model.BaseModel

class Linear(
        val Duration: String?,
        val MediaFiles: List<MediaFile>?,
        val TrackingEvents: TrackingEvents?,
        val VideoClicks: VideoClicks?
) : BaseModel()
