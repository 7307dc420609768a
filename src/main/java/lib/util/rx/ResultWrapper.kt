package lib.util.rx

/** Carries a value that may be null through an Rx stream, which can't emit null itself. */
class ResultWrapper<T>(private val value: T) {
    fun get(): T = value
}
