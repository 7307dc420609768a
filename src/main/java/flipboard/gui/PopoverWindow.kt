/*
 * Shows a full-screen popup that dims the screen, draws a triangular arrow at an anchor view, and
 * places caller-supplied content next to the anchor on whichever side has more room. PopoverWindow
 * owns the window, back-press handling and the anchor's saved long-click and tooltip state. The
 * inner PopoverLayout finds the anchor's bounds in its own coordinates during measure, picks the
 * arrow side and content size, and then positions arrow and content in layout. show() saves and
 * clears the anchor state, registers for back presses and subscribes to dismiss events, and
 * dismiss() undoes that. PopoverLayout.onTouchEvent decides whether a touch forwards to the
 * anchor, runs the tap callback, or dismisses.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import app.util.AppUtils
import app.toolbox.events.EventBus
import app.util.MathUtil
import app.util.ScreenUtil
import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.util.ActivityUtils
import flipboard.util.ShareUtil

/**
 * arrowPosition is passed to the arrow view as its offset. When onTapCallback is non-null, lifting
 * a finger on the anchor dismisses the popover and then invokes the callback.
 */
class PopoverWindow(
        context: Context,
        private val anchorView: View,
        popoverContentView: View,
        private val orientation: Orientation,
        arrowPosition: Int,
        private val hideAnchorTooltip: Boolean,
        private val onTapCallback: (() -> Unit)?
) : PopupWindow(context), BaseActivity.BackPressedListener {
    /**
     * Anchor tooltip saved by show() when hideAnchorTooltip is set and the API level is at least
     * O, and written back by dismiss().
     */
    private var savedTooltip: CharSequence? = null
    /**
     * Defaults to true, so a dismiss() without a prior show() leaves the anchor long-clickable.
     */
    private var anchorLongClickable = true
    /**
     * Changed only through setPopoverVisible. While false, touches inside the content are not
     * consumed by PopoverLayout.
     */
    private var popoverVisible = false
    private val popoverLayout = PopoverLayout(context, popoverContentView, arrowPosition)

    /**
     * The window matches its parent in both directions, so PopoverLayout can dim the whole area
     * and place the content itself instead of relying on window offsets.
     */
    init {
        animationStyle = R.style.FLPopover
        setBackgroundDrawable(null)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        contentView = popoverLayout
        isOutsideTouchable = true
    }

    /**
     * Anchor state is restored only under the same hideAnchorTooltip condition that show() used to
     * save it, so the saved values are never applied when they were not captured.
     */
    override fun dismiss() {
        ScreenUtil.isMainThread("PopoverWindow:dismiss")
        if (hideAnchorTooltip) {
            anchorView.isLongClickable = anchorLongClickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = savedTooltip
            }
        }
        isFocusable = false
        super.dismiss()
        // Mirrors the registration in show(), which also happens only when the host is a
        // BaseActivity.
        ScreenUtil.getActivity(anchorView.context)?.let { activity ->
            if (activity is BaseActivity) {
                activity.removeBackPressedListener(this)
            }
        }
    }

    /**
     * isShowing is read before dismiss() clears it. A true result tells the activity that this
     * back press closed the popover.
     */
    override fun onBackPressed(): Boolean {
        val shown = isShowing
        if (shown) {
            dismiss()
        }
        return shown
    }

    val isPopoverVisible: Boolean
        get() = popoverVisible

    /**
     * Returns without touching the anchor or the window if the host activity is already finishing.
     */
    fun show() {
        val activity = ScreenUtil.getActivity(anchorView.context)
        if (activity is Activity && activity.isFinishing) {
            return
        }
        ScreenUtil.isMainThread("PopoverWindow:show")

        // The current values are stored before they are cleared so that dismiss() can put them
        // back.
        if (hideAnchorTooltip) {
            anchorLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savedTooltip = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }

        // The offsets are zero because the full-size PopoverLayout positions the arrow and content
        // relative to the anchor.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true

        // Lets a back press reach onBackPressed so the popover closes instead of the activity
        // handling it.
        if (activity is BaseActivity) {
            activity.addBackPressedListener(this)
        }

        // dismiss on Dismissed events while the hosting activity is still alive
        ActivityUtils.bindTo(AppUtils.observeOnMain(EventBus.instance.events()), popoverLayout)
                .doOnNext { event -> if (event is EventBus.Event.Dismissed && !ActivityUtils.getActivity(popoverLayout).isFinishing) dismiss() }
                .subscribe()
    }

    /**
     * Enables taps inside the content to be consumed, and to dismiss the popover on ACTION_UP.
     */
    fun setPopoverVisible(isPopoverVisible: Boolean) {
        popoverVisible = isPopoverVisible
    }

    enum class Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Root view of the window. Sizes and sides are computed in onMeasure and stored in fields that
     * onLayout and onTouchEvent read later.
     */
    private inner class PopoverLayout(
            context: Context,
            private val contentView: View,
            arrowPosition: Int
    ) : FrameLayout(context) {
        private val arrowView: TriangleView = TriangleView(context)
        /**
         * Set in onMeasure for VERTICAL orientation and read by onLayout. arrowLeft plays the same
         * role for HORIZONTAL.
         */
        private var arrowAbove = false
        private var arrowLeft = false
        /**
         * Anchor bounds in this layout's coordinates, recomputed on every measure. They are used
         * for layout, for the cleared circle and for touch hit tests.
         */
        private val anchorRect = Rect()
        /**
         * Reused output buffer for ScreenUtil.getLocationIn, which avoids allocating an array on
         * each measure.
         */
        private val anchorLocation = IntArray(2)
        private val dimPaint = Paint().apply {
            style = Paint.Style.FILL
            color = AppUtils.getColor(context, R.color.image_foreground_darkening_50_percent)
        }
        /**
         * PorterDuff CLEAR erases the pixels it covers, so drawing with this paint cuts a
         * transparent hole in the dim layer.
         */
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        /**
         * True from an ACTION_DOWN inside the anchor until the gesture ends or leaves the anchor.
         * Only gestures that start on the anchor are forwarded to it.
         */
        private var touchActive = false

        init {
            addView(contentView, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            arrowView.setArrowOffset(arrowPosition)
            arrowView.setArrowSize(
                    context.resources.getDimensionPixelSize(R.dimen.popover_arrow_base),
                    context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height))
            addView(arrowView)
        }

        /**
         * The order of drawing matters. The dim goes first, then the hole, and the children last
         * so the content and arrow stay opaque. For example, an anchor at (20,300) that is 100×40
         * gets a circle centred at (70,320) with radius 50, since the radius is half the width.
         */
        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
            if (hideAnchorTooltip) {
                canvas.drawCircle(anchorRect.exactCenterX(),
                                  anchorRect.exactCenterY(),
                                  anchorRect.width() / 2f,
                                  clearPaint)
            }
            super.dispatchDraw(canvas)
        }

        /**
         * Relies on the arrowAbove or arrowLeft choice and the measured child sizes from the
         * onMeasure call that runs before it.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            //measure pointer position
            val arrowX: Int
            val arrowY: Int
            val contentX: Int
            val contentY: Int

            // VERTICAL centres the arrow horizontally on the anchor and puts it above the anchor
            // top or below its bottom. The content is centred the same way and then clamped to [0,
            // width − contentWidth]. For example, with a width of 1080, an anchor left of 900, an
            // anchor width of 100 and a content width of 400, 900 + (100 − 400)/2 = 750 is clamped
            // to 680.
            if (orientation == Orientation.VERTICAL) {
                arrowX = anchorRect.left + (anchorView.measuredWidth - arrowView.measuredWidth) / 2
                arrowY =
                        if (arrowAbove) anchorRect.top - arrowView.measuredHeight
                        else anchorRect.bottom
                //measure content position
                contentX = MathUtil.clamp(
                        anchorRect.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2,
                        0,
                        right - left - contentView.measuredWidth)
                // The content sits on the far side of the arrow, so the content, the arrow and the
                // anchor edge stack with no overlap.
                contentY = if (arrowAbove) {
                    anchorRect.top - contentView.measuredHeight - arrowView.measuredHeight
                } else {
                    anchorRect.bottom + arrowView.measuredHeight
                }
            } else {
                // HORIZONTAL mirrors the vertical case. The arrow goes left or right of the anchor
                // and is centred vertically, and the content lies beyond the arrow.
                arrowX =
                        if (arrowLeft) anchorRect.left - arrowView.measuredWidth
                        else anchorRect.right
                arrowY = anchorRect.top + (anchorView.measuredHeight - arrowView.measuredHeight) / 2
                //measure content position
                contentX =
                        if (arrowLeft) anchorRect.left - contentView.measuredWidth - arrowView.measuredWidth
                        else anchorRect.right + arrowView.measuredWidth
                // Keeps the content within [0, height − contentHeight], so it is not pushed off
                // the top or bottom when the anchor is near an edge.
                contentY = MathUtil.clamp(
                        anchorRect.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2,
                        0,
                        bottom - top - contentView.measuredHeight)
            }
            arrowView.layout(arrowX, arrowY,
                             arrowX + arrowView.measuredWidth,
                             arrowY + arrowView.measuredHeight)
            contentView.layout(contentX, contentY,
                               contentX + contentView.measuredWidth,
                               contentY + contentView.measuredHeight)
        }

        /**
         * The arrow is measured first because its measured size is subtracted from the space left
         * for the content.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            //measure arrow
            arrowView.measure(widthMeasureSpec, heightMeasureSpec)

            //find anchor position
            ScreenUtil.getLocationIn(anchorView, this, anchorLocation)
            anchorRect.set(anchorLocation[0],
                           anchorLocation[1],
                           anchorLocation[0] + anchorView.width,
                           anchorLocation[1] + anchorView.height)

            //measure content
            val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
            val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)

            val contentWidth: Int
            val contentHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // The arrow goes above when the anchor's centre is at or below the middle. For
                // example, with an availableHeight of 2000, an anchor top of 1200 and a height of
                // 100, 1250 >= 1000, so the content gets 1200 − arrow height − status bar height.
                arrowAbove = anchorRect.top + anchorView.height / 2 >= availableHeight / 2
                if (arrowAbove) {
                    // The status bar height is taken off only on the above side, limiting the
                    // content to the area below it. The arrow then points DOWN at the anchor.
                    contentHeight = anchorRect.top - arrowView.measuredHeight - ScreenUtil.statusBarHeight(context)
                    arrowView.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    contentHeight = availableHeight - anchorRect.bottom - arrowView.measuredHeight
                    arrowView.setPointDirection(TriangleView.Direction.UP)
                }
                // Width is capped at the popover_max_width dimension, or at the available width if
                // that is smaller.
                contentWidth = Math.min(
                        availableWidth,
                        resources.getDimensionPixelSize(R.dimen.popover_max_width))
            } else {
                // Same rule horizontally. An anchor centred at or right of the middle puts the
                // content on its left, and the arrow then points RIGHT.
                arrowLeft = anchorRect.left + anchorView.width / 2 >= availableWidth / 2
                if (arrowLeft) {
                    contentWidth = anchorRect.left - arrowView.measuredWidth
                    arrowView.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    contentWidth = availableWidth - anchorRect.right - arrowView.measuredWidth
                    arrowView.setPointDirection(TriangleView.Direction.LEFT)
                }
                // Height is capped by the available height minus the status bar, and by the same
                // popover_max_width dimension.
                contentHeight = Math.min(
                        availableHeight - ScreenUtil.statusBarHeight(context),
                        resources.getDimensionPixelSize(R.dimen.popover_max_width))
            }

            // AT_MOST lets the content be smaller than the computed space. Its measured size is
            // what onLayout centres and clamps.
            contentView.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST),
                                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.AT_MOST))

            // The layout always takes the full size it is offered, which matches the window's
            // MATCH_PARENT dimensions.
            setMeasuredDimension(availableWidth, availableHeight)
        }

        /**
         * Checks run in a fixed order: the anchor tap callback first, then the content, then
         * everything outside. With hideAnchorTooltip set, a gesture that begins inside the anchor
         * is also replayed on the anchor view itself.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val touchInsideAnchor = ScreenUtil.isTouchInside(event, anchorRect)
            if (hideAnchorTooltip) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> if (touchInsideAnchor) {
                        touchActive = true
                        // The event passed on is a copy from MotionEvent.obtain, and it is
                        // recycled right after the anchor handles it.
                        val copy = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(copy)
                        copy.recycle()
                    }
                    // Leaving the anchor sends a copy whose action is changed to ACTION_CANCEL,
                    // which ends the anchor's gesture. Clearing touchActive keeps the later
                    // ACTION_UP from being forwarded.
                    MotionEvent.ACTION_MOVE -> if (touchActive && !touchInsideAnchor) {
                        touchActive = false
                        val copy = MotionEvent.obtain(event)
                        copy.action = MotionEvent.ACTION_CANCEL
                        anchorView.onTouchEvent(copy)
                        copy.recycle()
                    }
                    MotionEvent.ACTION_UP -> if (touchActive) {
                        touchActive = false
                        val copy = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(copy)
                        copy.recycle()
                    }
                }
            }

            // a tap on the anchor dismisses the popover and runs the tap callback
            if (onTapCallback != null && touchInsideAnchor) {
                // Every event inside the anchor is consumed while a callback exists, but only
                // ACTION_UP dismisses and calls it, and dismissal happens first.
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onTapCallback.invoke()
                }
                return true
            }

            // A touch inside the content counts only while isPopoverVisible is set. Otherwise it
            // is not consumed.
            return if (ScreenUtil.isTouchInside(event, contentView)) {
                //if touch event is happening inside contentView, dismiss content on up event
                if (this@PopoverWindow.isPopoverVisible) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        this@PopoverWindow.dismiss()
                    }
                    true
                } else {
                    false
                }
            } else if (this@PopoverWindow.isOutsideTouchable) {
                // isOutsideTouchable is set in init, so the first event of any gesture outside the
                // content, even an ACTION_DOWN, dismisses at once. That includes anchor touches
                // when no tap callback is set.
                this@PopoverWindow.dismiss()
                true
            } else {
                false
            }
        }
    }
}
