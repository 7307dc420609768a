/*
 * Kotlin extensions: View.activity resolves the view's activity, and bindTo composes an Observable
 * with RxViewUtil's bind transformer for an activity or a view.
 */
package flipboard.util

import android.view.View
import app.util.ScreenUtil
import app.util.rx.RxViewUtil
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/**
 * The as cast throws if the resolved activity is not a FlipboardActivity.
 */
fun View.activity(): FlipboardActivity {
    return ScreenUtil.getActivity(this.context) as FlipboardActivity
}

public fun <T> Observable<T>.bindTo(bindable: BaseActivity): Observable<T> {
    return this.compose(RxViewUtil.bindTransformer(bindable))
}

public fun <T> Observable<T>.bindTo(bindable: View): Observable<T> {
    return this.compose(RxViewUtil.bindTransformer(bindable))
}
