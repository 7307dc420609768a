package lib.toolbox.events

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * An [Observer] of a one-shot result: [onResult] for each value, [onFailure] on error, and
 * [onFinished] once the stream completed without error. Subclasses override what they need.
 */
open class ObserverAdapter<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) = onResult(t)

    override fun onError(e: Throwable) = onFailure(e)

    override fun onComplete() = onFinished()

    open fun onResult(result: T) {}

    open fun onFailure(e: Throwable) {}

    open fun onFinished() {}
}
