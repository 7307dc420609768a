package flipboard.model

// Minimal (helper A owns flipboard.model): the common head of every Flap API answer.
open class FlapObjectResult {
    @JvmField
    var success: Boolean = false

    @JvmField
    var errorcode: Int = 0

    @JvmField
    var errormessage: String? = null
}
