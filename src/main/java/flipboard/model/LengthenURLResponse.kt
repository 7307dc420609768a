package flipboard.model

/**
 * Flap's answer to lengthening a flip.it short link: the full link it stands for.
 */
class LengthenURLResponse(@JvmField val success: Boolean = false, @JvmField val result: Result? = null) {

    class Result(@JvmField val url: String? = null)
}
