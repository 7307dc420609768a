/*
 * Builds the first-launch cover screen as a custom view group that sizes and places its inflated
 * children by hand. onMeasure shrinks the two tagline texts to fit and decides whether to use
 * compact mode. The result is kept in the compact field, which onLayout then reads, so measuring
 * must come before layout. In full mode, block rows of a third of the width are stacked under the
 * logo. In compact mode those rows are hidden, and the background and white text fill the screen.
 * The tagline is centred between the rows and the continue button.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ResourceIds

/**
 * First-launch cover screen: logo, block rows, tagline and continue button.
 */
class FirstLaunchCoverView(context: Context) : MarginViewGroup(context) {
    private val backgroundView by bindView<View>(ResourceIds.first_launch_cover_background)
    private val secondRowSquareView by bindView<View>(ResourceIds.first_launch_cover_2nd_row_square)
    private val thirdRowRectangleView by bindView<View>(ResourceIds.first_launch_cover_3rd_row_rectangle)
    private val bottomAreaView by bindView<View>(ResourceIds.first_launch_cover_bottom_area)
    private val logoView by bindView<ImageView>(ResourceIds.first_launch_cover_logo)

    val headerView by bindView<TextView>(ResourceIds.first_launch_cover_header)
    val subheaderView by bindView<TextView>(ResourceIds.first_launch_cover_subheader)
    val continueButton by bindView<IconButton>(ResourceIds.first_launch_cover_continue)

    private val colorWhite by bindColor(ColorRes.white)
    private val colorBlack by bindColor(ColorRes.true_black)

    /**
     * Written only by onMeasure and read by onLayout. It chooses between the full layout and the
     * compact one.
     */
    private var compact = false

    init {
        // Inflates into this view so the bound children exist before the first measure.
        LayoutInflater.from(context).inflate(LayoutRes.first_launch_cover_brand, this)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val marginLeft = paddingLeft
        val width = r - l
        val marginRight = width - paddingRight
        var top = paddingTop
        layoutTop(backgroundView, top, marginLeft, marginRight, 1)
        // The first row is a third of the inner width, so the logo is centred in that band. For
        // example, width 1080 with no padding gives 360.
        val firstRowHeight = (width - paddingLeft - paddingRight) / 3

        val firstRowTopCenter = top + (firstRowHeight - getChildHeight(logoView)) / 2
        layoutTop(logoView, firstRowTopCenter, marginLeft, marginRight, 1)

        // Each layoutTop result is added to top, so top ends just below the last row placed.
        top += firstRowHeight
        if (!compact) {
            top += layoutTop(secondRowSquareView, top, marginLeft, marginRight, 5)
            top += layoutTop(thirdRowRectangleView, top, marginLeft, marginRight, 5)
            layoutTop(bottomAreaView, top, marginLeft, marginRight, 1)
        }

        val totalHeight = b - t
        val bottom = totalHeight - paddingBottom
        // buttonTop is the bottom edge minus the amount layoutBottom returns.
        val buttonTop = bottom - layoutBottom(continueButton, bottom, marginLeft, marginRight, 1)
        val taglineHeight = getChildHeight(headerView) + getChildHeight(subheaderView)
        // center the tagline between the block rows and the continue button
        val middle = top + (buttonTop - top - taglineHeight) / 2

        val subheaderTop = middle + layoutTop(headerView, middle, marginLeft, marginRight, 1)
        layoutTop(subheaderView, subheaderTop, marginLeft, marginRight, 1)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The button is measured first because its height is taken out of the text budget.
        measureChild(continueButton, widthMeasureSpec, heightMeasureSpec)
        var buttonHeight = getChildHeight(continueButton)
        // The vertical room left under the square cover area. If height is less than width plus
        // the button, this goes negative and the loop runs all 8 passes.
        val textHeightTotal = height - width - buttonHeight

        var x = 46.0f
        var y = 18.0f

        // decrease the text size until the two lines comfortably fit into the remaining view height (max 8 iterations)
        var i = 8
        // Runs at least once. Sizes are reduced after each measure, so the sizes tried are 46/18
        // down to 32/11.
        do {
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, x)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, y)
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChild(subheaderView, widthMeasureSpec, heightMeasureSpec)
            x -= 2.0f
            y -= 1.0f
            --i

            val textHeight = getChildHeight(headerView) + getChildHeight(subheaderView)
        } while (i > 0 && textHeight > textHeightTotal)

        // switch to compact mode when the tagline and the button don't fit below the square cover area
        compact = height - width < getChildHeight(headerView) + getChildHeight(subheaderView) + buttonHeight
        var elementWidth = width / 3
        if (compact) {
            secondRowSquareView.visibility = View.GONE
            thirdRowRectangleView.visibility = View.GONE
            bottomAreaView.visibility = View.GONE
            // Compact mode puts back the starting sizes and throws away the shrunk ones.
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46f)
            subheaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec)
            measureChild(subheaderView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(colorWhite)
            subheaderView.setTextColor(colorWhite)
        } else {
            secondRowSquareView.visibility = View.VISIBLE
            // The square is a third of the width on each side, for example 360×360. The rectangle
            // below is twice as wide.
            secondRowSquareView.layoutParams.let { lp ->
                lp.width = elementWidth
                lp.height = elementWidth
            }
            measureChild(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)

            thirdRowRectangleView.visibility = View.VISIBLE
            thirdRowRectangleView.layoutParams.let { lp ->
                lp.width = elementWidth * 2
                lp.height = elementWidth
            }
            measureChild(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)

            bottomAreaView.visibility = View.VISIBLE
            bottomAreaView.layoutParams.let { lp ->
                lp.width = width
                // The bottom area fills everything under the square cover, for example 1080×840.
                lp.height = height - width
            }
            measureChild(bottomAreaView, widthMeasureSpec, heightMeasureSpec)
            headerView.setTextColor(colorBlack)
            subheaderView.setTextColor(colorBlack)
        }

        backgroundView.layoutParams.let {
            it.width = width
            // The background is square in full mode but covers the full height in compact mode.
            it.height = if (compact) height else width
        }
        measureChild(backgroundView, widthMeasureSpec, heightMeasureSpec)
        elementWidth = width / 3
        // The logo height is set exactly to a third of a row, for example 360 / 3 = 120.
        logoView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(elementWidth / 3, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }

    companion object
}
