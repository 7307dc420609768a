package flipboard.model

// Minimal (helper A owns flipboard.model): The user's synced state (sections, muted authors …) with its revision.
class UserState : FlapObjectResult<Any>()
