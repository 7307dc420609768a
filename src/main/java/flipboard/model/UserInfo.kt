package flipboard.model

// Minimal (helper A owns flipboard.model): An account's profile, services and magazines, as the API returns it on login and userInfo.
class UserInfo : FlapObjectResult<Any>()
