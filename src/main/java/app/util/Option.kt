package app.util

/** The placeholder that Rx streams carry for "no value" (they can't carry null). */
object Option {
    private val NONE = Any()

    fun empty(): Any = NONE
}
