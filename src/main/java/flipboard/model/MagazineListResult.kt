package flipboard.model

// Minimal (helper A owns flipboard.model): A list of magazines (own or contributed).
class MagazineListResult : FlapObjectResult<Any>()
