/*
 * Builds and shows a bottom-sheet menu of tappable rows. Callers chain the add and set methods,
 * which append views to actionView in call order. Rows from addAction, addCustomView and the
 * separator are counted in actionCount. show() puts the inflated content into the
 * BottomSheetDialog only when that count is above zero, and otherwise records a non-fatal error.
 * Confirm, cancel and dismiss callbacks are all attached to the one dialog, so they can be set
 * before or after show().
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.resources.R
import app.util.getColorCompat
import app.toolkit.setImageDrawableOrHide
import app.util.setTextOrHide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.lazyColor
import flipboard.gui.lazyDimen

class ActionSheet(
    private val context: Context
) {

    private var separatorView: BusyIndicatorLayout? = null
    /**
     * Headers and dividers are not counted, so a sheet that holds only those is reported as empty
     * rather than shown.
     */
    private var actionCount: Int = 0

    /**
     * These resolve from context only on first use. They are the fallbacks whenever a caller
     * passes no color or a resource id of 0.
     */
    private val dividerHeight: Int by context.lazyDimen(R.dimen.item_divider_thickness)
    private val margin: Int by context.lazyDimen(R.dimen.item_space_overflow)
    private val dividerColor: Int by context.lazyColor(R.color.lightgray_background)
    private val iconColor: Int by context.lazyColor(R.color.black)
    private val textColor: Int by context.lazyColor(R.color.black)

    private val dialog = BottomSheetDialog(context)
    /**
     * This is inflated with no parent and only becomes the dialog's content in show(), so every
     * row added before show() is already in place when the sheet appears.
     */
    private val bottomSheetContentView =
            LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    private val actionView: ViewGroup = bottomSheetContentView.findViewById(R.id.bottom_sheet_content_view)
    private val doneButton: View = bottomSheetContentView.findViewById(R.id.bottom_sheet_done_button)

    fun setHeaderResource(@StringRes res: Int): ActionSheet {
        val headerText = actionView.context.resources.getString(res)
        addHeader(headerText)
        return this
    }

    /**
     * The view is inflated against actionView to get fitting layout params, but it is not attached
     * or counted; pass it to addCustomView to do both.
     */
    fun inflateCustomView(@LayoutRes layoutRes: Int): View {
        return LayoutInflater.from(context).inflate(layoutRes, actionView, false)
    }

    fun show() {
        // An empty sheet is reported instead of being shown
        if (actionCount < 1) {
            CrashReporter.recordNonFatal(
                IllegalStateException("Must add at least one action."),
                "Displaying action sheet with zero actions"
            )
            return
        }
        dialog.setContentView(bottomSheetContentView)
        dialog.show()
    }

    /**
     * A colorRes of 0 means no resource, so the default divider color is used. The line is inset
     * by the overflow margin on both sides.
     */
    fun addDivider(@ColorRes colorRes: Int = 0): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(
            if (colorRes != 0) context.getColorCompat(colorRes) else dividerColor
        )
        val dividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight)
        dividerParams.leftMargin = margin
        dividerParams.rightMargin = margin
        actionView.addView(divider, dividerParams)

        return this
    }

    fun addHeader(headerText: CharSequence): ActionSheet {
        val textView =
                LayoutInflater.from(context).inflate(R.layout.action_list_info_header, actionView, false) as TextView
        textView.text = headerText
        actionView.addView(textView)
        return this
    }

    /**
     * Besides revealing the done button, this makes every show open the sheet fully expanded.
     * Because a dialog holds one show listener, this replaces any set earlier.
     */
    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener {
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    fun addCustomView(view: View): ActionSheet {
        actionView.addView(view)
        actionCount++
        return this
    }

    fun setCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * Calling this twice with true still adds only one separator, and disabling when none exists
     * does nothing. The count moves with the view, so show() stays consistent.
     */
    fun setSeparatorEnabled(enabled: Boolean): ActionSheet {
        if (enabled && separatorView == null) {
            val separatorView = BusyIndicatorLayout(context)
            actionView.addView(separatorView)
            actionCount++
            this.separatorView = separatorView
        } else if (!enabled) {
            val separatorView = separatorView
            if (separatorView != null) {
                actionView.removeView(separatorView)
                actionCount--
                this.separatorView = null
            }
        }
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * A title that is empty or only whitespace adds nothing and leaves the count unchanged. Calls
     * can therefore pass optional titles without checking them first.
     */
    fun addAction(
        title: CharSequence,
        description: CharSequence? = null,
        @ColorInt titleColor: Int = iconColor,
        @ColorInt descriptionColor: Int = iconColor,
        iconDrawable: Drawable? = null,
        @ColorInt iconTint: Int = textColor,
        enabled: Boolean = false,
        rightDrawable: Drawable? = null,
        closeOnClick: Boolean = true,
        onActionClickListener: (holder: ActionListItemHolder) -> Unit
    ): ActionSheet {
        if (title.isNotBlank()) {
            val actionsHolder = ActionListItemHolder(actionView)
            // The callback runs before the dismiss, so it can still read the holder's views while
            // the sheet is up.
            actionsHolder.itemView.setOnClickListener {
                onActionClickListener.invoke(actionsHolder)

                if (closeOnClick) {
                    dialog.dismiss()
                }
            }
            actionsHolder.titleView.text = title
            actionsHolder.titleView.setTextColor(titleColor)
            actionsHolder.descriptionView.setTextOrHide(description)
            actionsHolder.descriptionView.setTextColor(descriptionColor)
            if (rightDrawable != null) {
                actionsHolder.titleView.setCompoundDrawables(null, null, rightDrawable, null)
                actionsHolder.titleView.compoundDrawablePadding =
                        context.resources.getDimensionPixelSize(R.dimen.item_space_small)
            }
            actionsHolder.iconView.setImageDrawableOrHide(iconDrawable)
            actionsHolder.iconView.setColorFilter(iconTint)
            // enabled only toggles the selected marker; the row stays clickable either way.
            actionsHolder.selectedIconView.visibility = if (enabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
            actionView.addView(actionsHolder.itemView)
            actionCount++
        }
        return this
    }

    fun addResourceAction(
        @StringRes titleRes: Int,
        @StringRes descriptionRes: Int = 0,
        @ColorRes titleColorRes: Int = 0,
        @ColorRes descriptionColorRes: Int = 0,
        @DrawableRes iconDrawableRes: Int = 0,
        @ColorRes iconTintRes: Int = 0,
        enabled: Boolean = false,
        rightDrawable: Drawable? = null,
        closeOnClick: Boolean = true,
        onActionClickListener: (holder: ActionListItemHolder) -> Unit
    ): ActionSheet {
        // A titleRes of 0 adds nothing, matching the blank-title rule in addAction. Every other id
        // of 0 falls back to the same defaults that addAction would use, so
        // addResourceAction(R.string.x) equals addAction(getString(R.string.x)).
        if (titleRes != 0) {
            val titleText = context.resources.getString(titleRes)
            val description = if (descriptionRes != 0) {
                context.resources.getString(descriptionRes)
            } else {
                null
            }
            val titleColor = if (titleColorRes != 0) context.getColorCompat(titleColorRes) else iconColor
            val actionColor = if (descriptionColorRes != 0) {
                context.getColorCompat(descriptionColorRes)
            } else {
                iconColor
            }
            // With no icon resource, null is passed, the same as giving addAction no icon.
            val iconDrawable = if (iconDrawableRes != 0) ContextCompat.getDrawable(context, iconDrawableRes) else null
            val iconTint = if (iconTintRes != 0) context.getColorCompat(iconTintRes) else textColor
            addAction(
                titleText,
                description,
                titleColor,
                actionColor,
                iconDrawable,
                iconTint,
                enabled,
                rightDrawable,
                closeOnClick,
                onActionClickListener
            )
        }
        return this
    }

    private val dismissListeners = mutableListOf<() -> Unit>()

    /** Calls [listener] when the sheet goes away (an action, a cancel). */
    fun addDismissListener(listener: () -> Unit): ActionSheet {
        // One dialog dismiss listener is installed on the first add only. It calls every
        // registered listener in the order they were added, for any dismissal, including dismiss()
        // and closeOnClick rows.
        if (dismissListeners.isEmpty()) dialog.setOnDismissListener { dismissListeners.forEach { it() } }
        dismissListeners.add(listener)
        return this
    }

    companion object {
        fun create(context: Context) = ActionSheet(context)
    }
}
