/*
 * Base view group whose children carry margin layout params, plus static helpers that measure and
 * place one child inside given bounds while honouring its margins and gravity. Subclasses measure
 * children through the margin-aware calls. They then call layoutTop, layoutBottom, layoutLeft,
 * layoutRight or layoutHorizontal with a running edge. Each of these layout helpers returns the
 * space the child used, margins included, so the caller can move that edge on to the next child.
 * Every helper treats a null or GONE child as absent: it is neither measured nor laid out, and it
 * adds 0.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class MarginViewGroup : ViewGroup {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Rejecting other param types makes the framework convert them through generateLayoutParams(p)
     * on addView, so every child here has the margins that the helpers' casts need.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is MarginLayoutParams
    }

    /**
     * A child added without params fills the parent on both axes.
     */
    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
        return MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return MarginLayoutParams(p)
    }

    /**
     * Shortcut with no width or height already used; it goes through the override below, which
     * skips null and GONE children.
     */
    protected fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    protected fun measureChildView(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    /**
     * Skips null and GONE children so they keep their old measured size; otherwise the framework
     * subtracts padding, margins and used space from the parent spec.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        if (child != null && child.visibility != View.GONE) super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    companion object {
        /**
         * Static form for views outside a MarginViewGroup; their params must still be
         * MarginLayoutParams or the cast in measureWithMargins throws.
         */
        fun measureChild(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
            measureWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
            if (child == null || child.visibility == View.GONE) {
                return
            }

            val lp = child.layoutParams as MarginLayoutParams
            // Margins count as used space: with an exactly 300 px parent spec, 10 px margins on
            // each side and MATCH_PARENT width, the child gets exactly 280 px.
            val childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec, widthUsed + lp.leftMargin + lp.rightMargin, lp.width)
            val childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec, heightUsed + lp.topMargin + lp.bottomMargin, lp.height)
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
        }

        @JvmStatic
        fun getChildHeight(child: View?): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            return child.measuredHeight + lp.topMargin + lp.bottomMargin
        }

        @JvmStatic
        fun getChildWidth(child: View?): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            return child.measuredWidth + lp.leftMargin + lp.rightMargin
        }

        /**
         * Centres the measured size in the box, then shifts it by the left and top margins only:
         * left 0, right 100, width 40 and left margin 10 give cLeft 0 + 10 + 30 = 40; nothing is
         * returned.
         */
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child == null || child.visibility == View.GONE) {
                return
            }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val cLeft = left + lp.leftMargin + (right - left - width) / 2
            val cTop = top + lp.topMargin + (bottom - top - height) / 2
            child.layout(cLeft, cTop, cLeft + width, cTop + height)
        }

        @JvmStatic
        fun layoutTop(child: View?, top: Int, start: Int, end: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val cLeft = horizontalOffset(child, lp, width, start, end, gravity)
            val cTop = top + lp.topMargin
            child.layout(cLeft, cTop, cLeft + width, cTop + height)
            return height + lp.topMargin + lp.bottomMargin
        }

        @JvmStatic
        fun layoutBottom(child: View?, bottom: Int, start: Int, end: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val cLeft = horizontalOffset(child, lp, width, start, end, gravity)
            val cBottom = bottom - lp.bottomMargin
            child.layout(cLeft, cBottom - height, cLeft + width, cBottom)
            return lp.topMargin + height + lp.bottomMargin
        }

        /**
         * Lays out from the leading edge. Left to right returns a positive outer width; otherwise
         * layoutRight's width comes back negated, so edge += result moves the right way in both.
         * Edge 100, width 40 and 5 px margins give 150 left to right, or a child at 55..95 with
         * next edge 50 right to left.
         */
        fun layoutHorizontal(child: View?, edge: Int, top: Int, bottom: Int, gravity: Int, isLeftToRight: Boolean): Int {
            if (isLeftToRight) {
                return layoutLeft(child, edge, top, bottom, gravity)
            } else {
                return -layoutRight(child, edge, top, bottom, gravity)
            }
        }

        @JvmStatic
        fun layoutLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val cTop = verticalOffset(lp, height, top, bottom, gravity)
            val cLeft = left + lp.leftMargin
            child.layout(cLeft, cTop, cLeft + width, cTop + height)
            return width + lp.leftMargin + lp.rightMargin
        }

        /**
         * Like layoutHorizontal with directions swapped, for children stacked from the trailing
         * edge.
         */
        fun layoutHorizontalMirrored(child: View?, edge: Int, top: Int, bottom: Int, gravity: Int, isLeftToRight: Boolean): Int {
            if (isLeftToRight) {
                return -layoutRight(child, edge, top, bottom, gravity)
            } else {
                return layoutLeft(child, edge, top, bottom, gravity)
            }
        }

        @JvmStatic
        fun layoutRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) {
                return 0
            }

            val lp = child.layoutParams as MarginLayoutParams
            val width = child.measuredWidth
            val height = child.measuredHeight
            val cTop = verticalOffset(lp, height, top, bottom, gravity)
            val cRight = right - lp.rightMargin
            child.layout(cRight - width, cTop, cRight, cTop + height)
            return width + lp.leftMargin + lp.rightMargin
        }

        /**
         * Only the vertical gravity bits count; anything but TOP or BOTTOM centres the child
         * inside the space left after both margins. With top 0, bottom 100, 10 px margins and
         * height 40, the result is 10 + 0 + (100 - 0 - 10 - 40 - 10) / 2 = 30, so the child spans
         * 30..70.
         */
        private fun verticalOffset(lp: MarginLayoutParams, height: Int, top: Int, bottom: Int, gravity: Int): Int {
            val verticalGravity = gravity and Gravity.VERTICAL_GRAVITY_MASK
            val cTop: Int
            when (verticalGravity) {
                Gravity.TOP -> {
                    cTop = top + lp.topMargin
                }
                Gravity.BOTTOM -> {
                    cTop = bottom - lp.bottomMargin - height
                }
                Gravity.CENTER_VERTICAL -> {
                    cTop = lp.topMargin + top + (bottom - top - lp.topMargin - height - lp.bottomMargin) / 2
                }
                else -> {
                    cTop = lp.topMargin + top + (bottom - top - lp.topMargin - height - lp.bottomMargin) / 2
                }
            }
            return cTop
        }

        @SuppressLint("RtlHardcoded")
        private fun horizontalOffset(child: View, lp: MarginLayoutParams, width: Int, left: Int, right: Int, gravity: Int): Int {
            var cLeft = left
            // START and END resolve to LEFT or RIGHT from the child's layout direction, so START
            // lands on the right in a right-to-left layout.
            val absoluteGravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection)
            when (absoluteGravity) {
                Gravity.LEFT -> {
                    cLeft = lp.leftMargin + left
                }
                Gravity.RIGHT -> {
                    cLeft = right - lp.rightMargin - width
                }
                else -> {
                    cLeft = lp.leftMargin + left + (right - left - lp.leftMargin - width - lp.rightMargin) / 2
                }
            }
            return cLeft
        }
    }
}
