package flipboard.model

// Minimal (helper A owns flipboard.model): Unread notification counts.
class UnreadNotificationsResponse : FlapObjectResult<Any>()
