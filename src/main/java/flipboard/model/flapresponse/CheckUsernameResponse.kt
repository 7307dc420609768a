package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

// Minimal (helper A owns flipboard.model): whether a username can still be taken.
class CheckUsernameResponse(
    val username: String? = null,
    val available: Boolean = false
) : FlapObjectResult<Any>()
