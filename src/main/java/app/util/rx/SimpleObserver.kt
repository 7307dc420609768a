package app.util.rx

/** An observer that hands each value to [onValue] and ignores errors and completion. */
open class SimpleObserver<T : Any> : ObserverAdapter<T>() {
    override fun onNext(t: T) = onValue(t)

    open fun onValue(value: T) {}
}
