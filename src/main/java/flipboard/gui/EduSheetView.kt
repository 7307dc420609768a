/*
 * Inflates the edu_sheet layout into a custom view group on a brand-red background. The title and
 * description are stacked down from the top padding, and the action wrapper is placed from the
 * bottom edge with END gravity. Measuring takes the full width it is offered and sets the height
 * to the sum of the three children's heights, so the sheet is as tall as its content.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import core.res.R
import app.util.getColorCompat

class EduSheetView (context: Context) : MarginViewGroup(context) {
	val titleTextView: TextView by bindView(R.id.edu_sheet_title)
	val descriptionTextView: TextView by bindView(R.id.edu_sheet_description)
	private val actionWrapper: LinearLayout by bindView(R.id.edu_sheet_action_wrapper)

	val actionButtonPrimary: IconButton by bindView(R.id.edu_sheet_action_primary)
	val actionButtonSecondary: IconButton by bindView(R.id.edu_sheet_action_secondary)

	init {
		LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
		setBackgroundColor(getColorCompat(context, R.color.brand_red))
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		val l = paddingLeft
		var t = paddingTop
		val r = right - left - paddingRight
		val b = bottom - top - paddingBottom
		// layoutTop returns the height it used, and t moves down by that amount, so the
		// description starts right under the title.
		t += MarginViewGroup.layoutTop(titleTextView, t, l, r, Gravity.START)
		t += MarginViewGroup.layoutTop(descriptionTextView, t, l, r, Gravity.START)
		// The wrapper is positioned from b, the bottom edge inside padding, rather than from the
		// running t.
		MarginViewGroup.layoutLeft(actionWrapper, b, l, r, Gravity.END)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		measureChildWithMargins(titleTextView, widthMeasureSpec, heightMeasureSpec)
		measureChildWithMargins(descriptionTextView, widthMeasureSpec, heightMeasureSpec)
		measureChildWithMargins(actionWrapper, widthMeasureSpec, heightMeasureSpec)

		// heightMeasureSpec only reaches the children; the sheet's own height comes from the
		// children's heights as reported by getChildHeight.
		setMeasuredDimension(
				View.MeasureSpec.getSize(widthMeasureSpec),
				MarginViewGroup.getChildHeight(titleTextView)
						+ MarginViewGroup.getChildHeight(descriptionTextView)
						+ MarginViewGroup.getChildHeight(actionWrapper)
		)
	}
}
