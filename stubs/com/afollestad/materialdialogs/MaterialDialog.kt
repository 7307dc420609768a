// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs 0.9 is served only for the old
// support library, which this androidx app can't link against). A plain Dialog with a title, a message or a
// custom view, an item list (plain, single-choice or a RecyclerView adapter) and up to three buttons.
package com.afollestad.materialdialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class MaterialDialog protected constructor(@JvmField protected val builder: Builder) : Dialog(builder.context) {

    private var selectedIndex = builder.selectedIndex

    init {
        val context = builder.context
        val pad = dp(24)
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, dp(8)) }
        builder.icon?.let { root.addView(ImageView(context).apply { setImageDrawable(it) }) }
        builder.title?.let {
            root.addView(TextView(context).apply {
                text = it; typeface = builder.mediumFont; setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f); setPadding(0, 0, 0, dp(16))
            })
        }
        builder.content?.let {
            root.addView(TextView(context).apply { text = it; typeface = builder.regularFont; gravity = builder.contentGravity.gravity })
        }
        builder.customView?.let { view ->
            root.addView(if (builder.wrapCustomViewInScroll) ScrollView(context).apply { addView(view) } else view)
        }
        builder.items?.let { items -> root.addView(itemList(context, items)) }
        builder.adapter?.let { adapter ->
            root.addView(RecyclerView(context).apply {
                layoutManager = builder.layoutManager ?: LinearLayoutManager(context)
                this.adapter = adapter
            })
        }
        val buttons = LinearLayout(context).apply { gravity = Gravity.END; setPadding(0, dp(16), 0, 0) }
        addButton(buttons, builder.neutralText, builder.neutralColor) { builder.callback?.onNeutral(this) }
        addButton(buttons, builder.negativeText, builder.negativeColor) { builder.callback?.onNegative(this) }
        addButton(buttons, builder.positiveText, builder.positiveColor) { builder.callback?.onPositive(this) }
        if (buttons.childCount > 0) root.addView(buttons)
        setContentView(root)
        setCancelable(builder.cancelable)
        builder.cancelListener?.let { setOnCancelListener(it) }
        builder.dismissListener?.let { setOnDismissListener(it) }
    }

    private fun itemList(context: Context, items: Array<out CharSequence>): View {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val singleChoice = builder.singleChoiceCallback != null
        items.forEachIndexed { index, text ->
            val row: TextView = if (singleChoice) RadioButton(context).apply { isChecked = index == selectedIndex } else TextView(context)
            row.text = text
            row.typeface = builder.regularFont
            row.setPadding(0, dp(12), 0, dp(12))
            row.setOnClickListener { onItemClicked(list, row, index, text) }
            list.addView(row)
        }
        return ScrollView(context).apply { addView(list) }
    }

    private fun onItemClicked(list: LinearLayout, row: View, index: Int, text: CharSequence) {
        val single = builder.singleChoiceCallback
        if (single != null) {
            val allowed = index == selectedIndex && !builder.alwaysCallSingleChoiceCallback || single.onSelection(this, row, index, text)
            if (allowed) {
                selectedIndex = index
                for (i in 0 until list.childCount) (list.getChildAt(i) as? RadioButton)?.isChecked = i == index
            }
            if (builder.autoDismiss && builder.positiveText == null) dismiss()
        } else {
            builder.listCallback?.onSelection(this, row, index, text)
            if (builder.autoDismiss) dismiss()
        }
    }

    private fun addButton(parent: LinearLayout, text: CharSequence?, color: Int, onClick: () -> Unit) {
        if (text == null) return
        parent.addView(Button(context).apply {
            this.text = text
            typeface = builder.mediumFont
            if (color != 0) setTextColor(color)
            setBackgroundColor(0)
            setOnClickListener {
                onClick()
                if (builder.autoDismiss) dismiss()
            }
        })
    }

    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    /** Button presses; override the ones you need. */
    abstract class ButtonCallback {
        open fun onPositive(dialog: MaterialDialog) {}
        open fun onNegative(dialog: MaterialDialog) {}
        open fun onNeutral(dialog: MaterialDialog) {}
    }

    fun interface ListCallback {
        fun onSelection(dialog: MaterialDialog, itemView: View, position: Int, text: CharSequence)
    }

    /** Returns true to allow the selection. */
    fun interface ListCallbackSingleChoice {
        fun onSelection(dialog: MaterialDialog, itemView: View, position: Int, text: CharSequence): Boolean
    }

    open class Builder(val context: Context) {
        internal var title: CharSequence? = null
        internal var content: CharSequence? = null
        internal var icon: Drawable? = null
        internal var mediumFont: Typeface? = null
        internal var regularFont: Typeface? = null
        internal var contentGravity = GravityEnum.START
        internal var positiveText: CharSequence? = null
        internal var negativeText: CharSequence? = null
        internal var neutralText: CharSequence? = null
        internal var positiveColor = 0
        internal var negativeColor = 0
        internal var neutralColor = 0
        internal var customView: View? = null
        internal var wrapCustomViewInScroll = false
        internal var items: Array<out CharSequence>? = null
        internal var listCallback: ListCallback? = null
        internal var singleChoiceCallback: ListCallbackSingleChoice? = null
        internal var selectedIndex = -1
        internal var alwaysCallSingleChoiceCallback = false
        internal var adapter: RecyclerView.Adapter<*>? = null
        internal var layoutManager: RecyclerView.LayoutManager? = null
        internal var cancelable = true
        internal var cancelListener: DialogInterface.OnCancelListener? = null
        internal var dismissListener: DialogInterface.OnDismissListener? = null
        internal var callback: ButtonCallback? = null

        /** Whether the dialog dismisses itself after a button or an item is chosen. */
        @JvmField
        var autoDismiss = true

        fun title(text: CharSequence?) = apply { title = text }
        fun title(@StringRes res: Int) = title(context.getText(res))
        fun content(text: CharSequence?) = apply { content = text }
        fun content(@StringRes res: Int) = content(context.getText(res))
        fun icon(drawable: Drawable?) = apply { icon = drawable }
        fun typeface(medium: Typeface?, regular: Typeface?) = apply { mediumFont = medium; regularFont = regular }
        fun contentGravity(gravity: GravityEnum) = apply { contentGravity = gravity }
        fun positiveText(text: CharSequence?) = apply { positiveText = text }
        fun negativeText(text: CharSequence?) = apply { negativeText = text }
        fun neutralText(text: CharSequence?) = apply { neutralText = text }
        fun positiveColor(color: Int) = apply { positiveColor = color }
        fun negativeColor(color: Int) = apply { negativeColor = color }
        fun neutralColor(color: Int) = apply { neutralColor = color }
        fun positiveColorRes(@ColorRes res: Int) = positiveColor(ContextCompat.getColor(context, res))
        fun negativeColorRes(@ColorRes res: Int) = negativeColor(ContextCompat.getColor(context, res))
        fun neutralColorRes(@ColorRes res: Int) = neutralColor(ContextCompat.getColor(context, res))
        fun customView(view: View?, wrapInScrollView: Boolean) = apply { customView = view; wrapCustomViewInScroll = wrapInScrollView }
        fun items(vararg items: CharSequence) = apply { this.items = items }
        fun itemsCallback(callback: ListCallback?) = apply { listCallback = callback }
        fun itemsCallbackSingleChoice(selectedIndex: Int, callback: ListCallbackSingleChoice?) = apply {
            this.selectedIndex = selectedIndex; singleChoiceCallback = callback
        }
        fun alwaysCallSingleChoiceCallback() = apply { alwaysCallSingleChoiceCallback = true }
        fun adapter(adapter: RecyclerView.Adapter<*>?, layoutManager: RecyclerView.LayoutManager?) = apply {
            this.adapter = adapter; this.layoutManager = layoutManager
        }
        fun cancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun cancelListener(listener: DialogInterface.OnCancelListener?) = apply { cancelListener = listener }
        fun dismissListener(listener: DialogInterface.OnDismissListener?) = apply { dismissListener = listener }
        fun callback(callback: ButtonCallback?) = apply { this.callback = callback }
    }
}
