package flipboard.model

import common.model.BaseModel

/** What the server tells about a section's ads: the ad units to ask for them with. */
class AdHints : BaseModel() {
    var ad_units: List<AdUnit>? = null

    /** An ad unit of the ad network, with the key-values that target its ads. */
    class AdUnit : BaseModel() {
        var unit_id: String? = null
        var kvs: Map<String, Any>? = null
    }
}
