package app.util.rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/** An [Observer] that ignores every event; subclasses override only the ones they care about. */
open class ObserverAdapter<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
