package flipboard.model

// Minimal (helper A owns flipboard.model): a list of magazines (own or contributed).
class MagazineListResult : FlapObjectResult<Any>() {
    @JvmField
    var magazines: List<Magazine>? = null
}
