package app.toolbox.rx

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/** Subscribes to a single result whose handling is done along the chain (doOnSuccess); a failure is dropped. */
open class ResultObserver<T : Any> : SingleObserver<T> {
    override fun onSubscribe(d: Disposable) {}
    override fun onSuccess(t: T) {}
    override fun onError(e: Throwable) {}
}
