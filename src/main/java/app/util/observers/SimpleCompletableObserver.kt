package app.util.observers

import io.reactivex.observers.DisposableCompletableObserver

/** A completable's observer for chains that handle completion and errors themselves (doOnComplete, doOnError). */
open class SimpleCompletableObserver : DisposableCompletableObserver() {
    override fun onComplete() {}
    override fun onError(e: Throwable) {}
}
