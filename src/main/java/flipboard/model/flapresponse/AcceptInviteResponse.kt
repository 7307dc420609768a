package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

// Minimal (helper A owns flipboard.model): the answer to accepting an invitation to contribute to a magazine.
class AcceptInviteResponse : FlapObjectResult<Any>()
