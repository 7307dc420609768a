package flipboard.model

import common.model.BaseModel

/** The common answer of the Flap server: whether the call succeeded, its result, or why it failed. */
open class FlapObjectResult<T> : BaseModel() {
    var success: Boolean = false
    var result: T? = null
    var errormessage: String? = null
    var errorcode: Int = 0
}
