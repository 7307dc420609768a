package flipboard.util

import android.view.View
import app.util.ScreenUtil
import app.util.rx.RxViewUtil
import flipboard.activities.BaseActivity
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable as m_2

fun View.activity(): FlipboardActivity {
    return ScreenUtil.getActivity(this.context) as FlipboardActivity
}

public fun <T> m_2<T>.bindTo(bindable: BaseActivity): m_2<T> {
    return this.compose(RxViewUtil.bindTransformer(bindable))
}

public fun <T> m_2<T>.bindTo(bindable: View): m_2<T> {
    return this.compose(RxViewUtil.bindTransformer(bindable))
}
