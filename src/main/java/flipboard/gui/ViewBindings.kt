@file:JvmName("ViewBindingsKt")

package flipboard.gui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * Property delegates that look a child view or a resource up on first use:
 * `val title: TextView by bindView(R.id.title)`.
 */
object ViewBindings {

    @JvmStatic
    fun <V : View> bindView(view: View, @IdRes id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { find<V>(view.findViewById(id), id) }

    @JvmStatic
    fun <V : View> bindView(holder: RecyclerView.ViewHolder, @IdRes id: Int): Lazy<V> = bindView(holder.itemView, id)

    @JvmStatic
    fun <V : View> bindView(activity: Activity, @IdRes id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { find<V>(activity.findViewById(id), id) }

    @JvmStatic
    fun <V : View> bindView(dialog: Dialog, @IdRes id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { find<V>(dialog.findViewById(id), id) }

    @JvmStatic
    fun bindDimen(view: View, @DimenRes id: Int): Lazy<Int> = lazyDimen(view.resources, id)

    @JvmStatic
    fun bindDimen(holder: RecyclerView.ViewHolder, @DimenRes id: Int): Lazy<Int> = bindDimen(holder.itemView, id)

    @JvmStatic
    fun lazyDimen(resources: Resources, @DimenRes id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

    @JvmStatic
    fun bindColor(view: View, @ColorRes id: Int): Lazy<Int> = lazyColor(view.context, id)

    @JvmStatic
    fun lazyColor(context: Context, @ColorRes id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, id) }

    @JvmStatic
    fun bindString(view: View, @StringRes id: Int): Lazy<String> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getString(id) }

    private fun <V : View> find(view: View?, id: Int): V {
        @Suppress("UNCHECKED_CAST")
        return (view ?: throw IllegalStateException("View ID $id not found")) as V
    }
}

@JvmName("bindViewOf")
fun <V : View> View.bindView(@IdRes id: Int): Lazy<V> = ViewBindings.bindView(this, id)

fun <V : View> bindView(view: View, @IdRes id: Int): Lazy<V> = ViewBindings.bindView(view, id)

fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): Lazy<V> = ViewBindings.bindView(this, id)

fun <V : View> Activity.bindView(@IdRes id: Int): Lazy<V> = ViewBindings.bindView(this, id)

fun <V : View> Dialog.bindView(@IdRes id: Int): Lazy<V> = ViewBindings.bindView(this, id)

fun View.bindDimen(@DimenRes id: Int): Lazy<Int> = ViewBindings.bindDimen(this, id)

fun RecyclerView.ViewHolder.bindDimen(@DimenRes id: Int): Lazy<Int> = ViewBindings.bindDimen(this, id)

fun View.bindColor(@ColorRes id: Int): Lazy<Int> = ViewBindings.bindColor(this, id)

fun Context.lazyDimen(@DimenRes id: Int): Lazy<Int> = ViewBindings.lazyDimen(resources, id)

fun Context.lazyColor(@ColorRes id: Int): Lazy<Int> = ViewBindings.lazyColor(this, id)
