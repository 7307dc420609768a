package app.toolbox.rx

import app.util.AppUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

/** Runs the upstream work on the io scheduler and hands its results over on the main thread. */
class RxTransformer<T> : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> = AppUtils.applySchedulers(upstream)
}
