package flipboard.gui

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes

/** Lazily looked-up resources of a context (an activity, a dialog's context), like the view bindings. */
fun Context.bindDimen(@DimenRes id: Int): Lazy<Int> = lazyDimen(id)

fun Context.bindColor(@ColorRes id: Int): Lazy<Int> = lazyColor(id)
