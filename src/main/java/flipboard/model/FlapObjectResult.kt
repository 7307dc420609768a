package flipboard.model

import common.model.BaseModel

/** The common answer of the Flap server: whether the call succeeded, its result, or why it failed. */
open class FlapObjectResult<T> : BaseModel() {
    @JvmField
    var success: Boolean = false
    @JvmField
    var result: T? = null
    @JvmField
    var errormessage: String? = null
    @JvmField
    var errorcode: Int = 0
}
