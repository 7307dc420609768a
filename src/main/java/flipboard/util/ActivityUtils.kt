package flipboard.util

import android.view.View
import core.toolbox.ScreenUtil
import core.toolbox.rx.RxViewUtil
import flipboard.activities.FlipboardActivity
import j.a.m_2

fun View.activity(): FlipboardActivity {
    return ScreenUtil.findActivity(this.context) as FlipboardActivity
}

public fun <T> m_2<T>.bindTo(bindable: FlipboardActivity): m_2<T> {
    return this.a(RxViewUtil.bindTransformer(bindable))
}

public fun <T> m_2<T>.bindTo(bindable: View): m_2<T> {
    return this.a(RxViewUtil.bindTransformer(bindable))
}
