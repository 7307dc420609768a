package app.util.rx

import io.reactivex.observers.DisposableObserver

/** An observer that ignores every event (and can be disposed); subclasses override only the ones they care about. */
open class ObserverAdapter<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
