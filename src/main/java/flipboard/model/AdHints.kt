package flipboard.model

import common.model.BaseModel

/** What a section's meta says about the ads of its feed: the ad-network units to ask, with their targeting. */
class AdHints : BaseModel() {
    var units: List<AdUnit>? = null

    class AdUnit : BaseModel() {
        @Suppress("PropertyName")
        var unit_id: String? = null
        var kvs: Map<String, Any>? = null
    }
}
