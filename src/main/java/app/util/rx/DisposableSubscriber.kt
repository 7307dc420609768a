package app.util.rx

import io.reactivex.observers.DisposableObserver

/** A disposable [io.reactivex.Observer] that ignores every event unless a subclass overrides it. */
open class DisposableSubscriber<T : Any> : DisposableObserver<T>() {
    override fun onNext(t: T) {}
    override fun onError(e: Throwable) {}
    override fun onComplete() {}
}
