package flipboard.model

import common.model.BaseModel

/** The certificate pins (SHA-256 hashes) the config gives for one host. */
class PinWrapper(
    val hostname: String?,
    val pins: List<String>?
) : BaseModel()
