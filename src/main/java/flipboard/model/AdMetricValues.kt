package flipboard.model

import common.model.BaseModel

/** The metric URLs an ad (or an ad's item) asks the app to call as things happen to it. */
class AdMetricValues : BaseModel(), java.io.Serializable {
    var viewed: String? = null
    var display: String? = null
    var tap_to_expand: String? = null
    var collapse: String? = null
    var share: String? = null
    var follow: String? = null
    var unfollow: String? = null
    var pause: String? = null
    var resume: String? = null
    var rewind: String? = null
    var loops: String? = null
    var playback_duration: String? = null
    var started: String? = null
    var first_quartile: String? = null
    var midpoint: String? = null
    var third_quartile: String? = null
    var completed: String? = null

    /** The URL for the video reaching quarter [position] (0 = started … 4 = completed). */
    fun getImpressionForPosition(position: Int): String? = when (position) {
        0 -> started
        1 -> first_quartile
        2 -> midpoint
        3 -> third_quartile
        4 -> completed
        else -> null
    }

    fun toValidAdMetrics(): ValidAdMetrics = ValidAdMetrics(tap_to_expand)
}
