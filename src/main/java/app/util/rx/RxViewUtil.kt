package app.util.rx

import android.content.Context
import android.view.View
import flipboard.util.ActivityUtils
import io.reactivex.ObservableTransformer

/** Transformers that end a stream when a view is detached or an activity is destroyed (see [ActivityUtils.bindTo]). */
object RxViewUtil {

    @JvmStatic
    fun <T> bindTransformer(view: View): ObservableTransformer<T, T> = ObservableTransformer { ActivityUtils.bindTo(it, view) }

    @JvmStatic
    fun <T> bindTransformer(context: Context): ObservableTransformer<T, T> = ObservableTransformer { ActivityUtils.bindTo(it, context) }
}
