package flipboard.model

import common.model.BaseModel

/** A section offered or added on the first launch (from the first-launch config). Equal by [remoteid]. */
class FirstRunSection : BaseModel() {
    @JvmField var remoteid: String = ""
    @JvmField var title: String? = null
    @JvmField var description: String? = null
    @JvmField var feedType: String? = null
    @JvmField var service: String? = null
    @JvmField var imageURL: String? = null
    /** Chosen for the user unless the user picks otherwise. */
    @JvmField var preselected: Boolean = false

    override fun equals(other: Any?): Boolean = other is FirstRunSection && other.remoteid == remoteid

    override fun hashCode(): Int = remoteid.hashCode()
}
