package flipboard.util

import android.content.Context
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.util.ScreenUtil
import flipboard.activities.BaseActivity
import io.reactivex.Observable

/** The activity behind a view or context, and Rx streams that end with a view or an activity. */
object ActivityUtils {

    @JvmStatic
    fun getActivity(context: Context): BaseActivity =
        ScreenUtil.getActivity(context) as? BaseActivity ?: throw IllegalStateException("$context is not in a BaseActivity")

    @JvmStatic
    fun getActivity(view: View): BaseActivity = getActivity(view.context)

    /** Ends [observable] when [view] is detached from its window. */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, view: View): Observable<T> = observable.takeUntil(detaches(view))

    /** Ends [observable] when the activity of [context] is destroyed. */
    @JvmStatic
    fun <T> bindTo(observable: Observable<T>, context: Context): Observable<T> = observable.takeUntil(destroys(getActivity(context)))

    private fun detaches(view: View): Observable<Unit> = Observable.create { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = emitter.onNext(Unit)
        }
        view.addOnAttachStateChangeListener(listener)
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    }

    private fun destroys(owner: LifecycleOwner): Observable<Unit> = Observable.create { emitter ->
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = emitter.onNext(Unit)
        }
        owner.lifecycle.addObserver(observer)
        emitter.setCancellable { owner.lifecycle.removeObserver(observer) }
    }
}
