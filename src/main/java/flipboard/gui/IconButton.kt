/*
 * A button view group that holds an icon, a label and a loading group (spinner plus text) inflated
 * from a layout, and it measures and places these children itself. Each constructor runs after
 * init, so applyAttributes can edit the inflated children and read XML colors, margins, icon size,
 * font and text size. The background is kept raw in a field and rebuilt with tint and touch
 * feedback whenever it or the tint changes. showLoading and showContent swap which children are
 * visible and toggle clickability.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.resources.R
import app.util.AppUtils
import app.util.ColorFilters
import flipboard.service.FlipboardManager

/**
 * Button with optional icon
 */
class IconButton : MarginViewGroup {
    private val iconImageView: ImageView by bindView(this, R.id.icon_button_icon)
    private val textView: TextView by bindView(this, R.id.icon_button_text)
    private val loadingViewGroup: View by bindView(this, R.id.icon_button_loading_viewgroup)
    private val loadingIndicatorView: ProgressBar by bindView(this, R.id.icon_button_loading_indicator)
    private val loadingTextView: TextView by bindView(this, R.id.icon_button_loading_text)

    /**
     * When true, icon and text are centered as one block; when false, the icon sits at the left
     * and the text is laid out across the whole content box.
     */
    private var centerIconAndTextTogether: Boolean = false
    /**
     * The undecorated drawable; updateBackground builds the decorated one from it each time, so
     * wrappers never stack.
     */
    private var backgroundDrawable: Drawable? = null
    /**
     * A value of 0 means no tint, and updateBackground then uses the raw drawable.
     */
    private var backgroundTintColor: Int = 0

    /**
     * A value of 0 means setIcon adds no color filter.
     */
    private var iconTintColor: Int = 0

    /**
     * Set in init from a resource color so applyAttributes can use it as the fallback.
     */
    private var touchFeedbackColor: Int = 0

    /**
     * Every constructor needs a non-null attribute set, and each applies it after init has
     * inflated the layout.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        applyAttributes(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int) : super(context, attributeSet, i) {
        applyAttributes(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int, i2: Int) : super(context, attributeSet, i, i2) {
        applyAttributes(attributeSet)
    }

    init {
        touchFeedbackColor = AppUtils.getColor(context, R.color.rich_item_white_pressed_color)
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)
        // The spinner starts white; setTextColor, called from applyAttributes, recolors it to the
        // text color.
        loadingIndicatorView.indeterminateDrawable.setColorFilter(AppUtils.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
    }

    private fun applyAttributes(attributeSet: AttributeSet) {
        // With defStyleAttr and defStyleRes both 0, only the XML attributes and any style they
        // name are read.
        val obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.IconButton, 0, 0)
        // Each read falls back to the current field, so a missing attribute keeps its default.
        backgroundTintColor = obtainStyledAttributes.getColor(R.styleable.IconButton_backgroundTint, backgroundTintColor)
        iconTintColor = obtainStyledAttributes.getColor(R.styleable.IconButton_iconTint, iconTintColor)
        touchFeedbackColor = obtainStyledAttributes.getColor(R.styleable.IconButton_touchFeedbackColor, touchFeedbackColor)
        centerIconAndTextTogether = obtainStyledAttributes.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)
        // Removes the icon's left margin and the text's right margin so the content reaches both
        // edges.
        if (obtainStyledAttributes.getBoolean(R.styleable.IconButton_removeSidePadding, false)) {
            var marginLayoutParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.leftMargin = 0
            iconImageView.layoutParams = marginLayoutParams
            marginLayoutParams = textView.layoutParams as ViewGroup.MarginLayoutParams
            marginLayoutParams.rightMargin = 0
            textView.layoutParams = marginLayoutParams
        }
        val layoutParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
        // drawablePadding becomes the icon's right margin, which is the gap between icon and text.
        layoutParams.rightMargin = obtainStyledAttributes.getDimensionPixelSize(R.styleable.IconButton_android_drawablePadding, layoutParams.rightMargin)
        layoutParams.width = obtainStyledAttributes.getDimensionPixelSize(R.styleable.IconButton_iconWidth, layoutParams.width)
        layoutParams.height = obtainStyledAttributes.getDimensionPixelSize(R.styleable.IconButton_iconHeight, layoutParams.height)
        iconImageView.layoutParams = layoutParams
        textView.isAllCaps = obtainStyledAttributes.getBoolean(R.styleable.IconButton_android_textAllCaps, false)
        // iconTintColor was read above, so setIcon already applies the tint here; moving this
        // earlier would skip it.
        setIcon(obtainStyledAttributes.getDrawable(R.styleable.IconButton_android_src))
        textView.text = obtainStyledAttributes.getString(R.styleable.IconButton_android_text)
        if (!isInEditMode) {
            // The typeface lookup is skipped in the layout editor; a missing fontweight falls back
            // to "normal".
            textView.typeface = FlipboardManager.instance.getTypeface(obtainStyledAttributes.getString(R.styleable.IconButton_fontweight) ?: "normal")
        }
        setTextColor(obtainStyledAttributes.getColor(R.styleable.IconButton_android_textColor, textView.currentTextColor))
        val textSize = obtainStyledAttributes.getDimension(R.styleable.IconButton_android_textSize, textView.textSize)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        // The spinner is a square as wide as the text size in pixels, e.g. a 28px text size gives
        // a 28x28 spinner.
        val i = textSize.toInt()
        val layoutParams2 = loadingIndicatorView.layoutParams
        layoutParams2.width = i
        layoutParams2.height = i
        obtainStyledAttributes.recycle()
        // Builds the background from whatever drawable is stored at this point.
        updateBackground()
    }

    private fun updateBackground() {
        if (backgroundDrawable == null) {
            super.setBackground(null)
            return
        }
        // Tint only when a nonzero color is set, then always wrap with the touch feedback color.
        var drawable = if (backgroundTintColor == 0) backgroundDrawable else ColorFilters.tint(backgroundDrawable!!, backgroundTintColor)
        drawable = ColorFilters.touchFeedback.wrap(drawable!!, touchFeedbackColor)
        super.setBackground(drawable)
    }

    /**
     * Hides loading indicator and shows button contents again.
     */
    fun showContent() {
        // Undoes showLoading and makes the button clickable again.
        loadingViewGroup.visibility = View.GONE
        iconImageView.visibility = View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    /**
     * Hides the button content and shows the loading indicator with the given text. Calling
     * [showContent] makes the button content visible again.
     */
    fun showLoading(loadingText: CharSequence?) {
        // Clicks are turned off while the loading group is shown.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        AppUtils.setTextOrHide(loadingTextView, loadingText)
    }

    /**
     * Returns the raw drawable, not the tinted wrapper actually drawn, so callers get back what
     * they passed in.
     */
    override fun getBackground(): Drawable? {
        return backgroundDrawable
    }

    override fun onLayout(z: Boolean, i: Int, i2: Int, i3: Int, i4: Int) {
        // The right and bottom content edges in local coordinates, e.g. width 200 with
        // paddingRight 10 gives 190.
        val horizontalPaddingOffset = i3 - i - paddingRight
        val verticalPaddingOffset = i4 - i2 - paddingBottom
        if (centerIconAndTextTogether) {
            val iconToLayout = paddingLeft
            // Starts the pair so the leftover width is split evenly: width 200, padding 10 on each
            // side, icon 24 and text 80 gives 10 + (190 - 10 - 104) / 2 = 48.
            val textToLayout = iconToLayout + ((horizontalPaddingOffset - paddingLeft - (MarginViewGroup.getChildWidth(iconImageView) + MarginViewGroup.getChildWidth(textView))) / 2)
            // The text's start is 48 plus the value returned for placing the icon, so it follows
            // right after the icon.
            val layoutRight =
                textToLayout + MarginViewGroup.layoutRight(iconImageView, textToLayout, paddingTop, verticalPaddingOffset, Gravity.CENTER_VERTICAL)
            MarginViewGroup.layoutRight(textView, layoutRight, paddingTop, verticalPaddingOffset, Gravity.CENTER_VERTICAL)
        } else {
            MarginViewGroup.layoutRight(iconImageView, paddingLeft, paddingTop, verticalPaddingOffset, Gravity.CENTER_VERTICAL)
            MarginViewGroup.layoutBottom(textView, paddingLeft, paddingTop, horizontalPaddingOffset, verticalPaddingOffset)
        }
        // The loading group always spans the full content box, whichever mode is used.
        MarginViewGroup.layoutBottom(loadingViewGroup, paddingLeft, paddingTop, horizontalPaddingOffset, verticalPaddingOffset)
    }

    override fun onMeasure(i: Int, i2: Int) {
        val horizontalPaddingOffset: Int
        val verticalPaddingOffset: Int
        measureChild(iconImageView, i, i2)
        var childWidth = MarginViewGroup.getChildWidth(iconImageView)
        if (!centerIconAndTextTogether) {
            // Reserves an icon-wide space on both sides of the text when it is not centered with
            // the icon, e.g. icon 24 reserves 48.
            childWidth *= 2
        }
        // The reserved width is passed as used width, so the text gets only what is left.
        measureChildWithMargins(textView, i, childWidth, i2, 0)
        measureChild(loadingViewGroup, i, i2)
        // While loading, the loading group alone sets the width; otherwise it is the reserved
        // width plus text width, e.g. 48 + 80 = 128.
        horizontalPaddingOffset = MarginViewGroup.getChildWidth(loadingViewGroup).takeIf { loadingViewGroup.visibility == View.VISIBLE } ?: (childWidth + MarginViewGroup.getChildWidth(textView))
        // Despite its name, this holds the total width including horizontal padding, e.g. 128 + 20
        // = 148.
        verticalPaddingOffset = horizontalPaddingOffset + (paddingLeft + paddingRight)
        val childHeight =
            MarginViewGroup.getChildHeight(loadingViewGroup).takeIf { loadingViewGroup.visibility == View.VISIBLE } ?: Math.max(MarginViewGroup.getChildHeight(iconImageView),
                MarginViewGroup.getChildHeight(textView))
        // resolveSize keeps both sizes within the limits of the parent's measure specs.
        setMeasuredDimension(ViewGroup.resolveSize(verticalPaddingOffset, i),
            ViewGroup.resolveSize(childHeight + (paddingTop + paddingBottom), i2))
    }

    override fun setBackground(drawable: Drawable?) {
        // An identity check, so setting the same drawable again does not rebuild the wrapper.
        if (backgroundDrawable !== drawable) {
            backgroundDrawable = drawable
            updateBackground()
        }
    }

    /**
     * Sets background tint color.
     */
    fun setBackgroundTintColor(i: Int) {
        // Any change rebuilds the background; 0 removes the tint.
        if (backgroundTintColor != i) {
            backgroundTintColor = i
            updateBackground()
        }
    }

    /**
     * Sets center alignment for icon and text together. By default this is false, which means the icon
     * is laid out at the view's left side.
     */
    fun setCenterIconAndTextTogether(centerIconAndTextTogether: Boolean) {
        if (this.centerIconAndTextTogether != centerIconAndTextTogether) {
            this.centerIconAndTextTogether = centerIconAndTextTogether
            // Both measuring and layout depend on this flag, so a new layout pass is requested.
            requestLayout()
        }
    }

    /**
     * The icon is hidden when the drawable is null and shown otherwise.
     */
    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        if (iconTintColor != 0) {
            iconImageView.setColorFilter(ColorFilters.createColorFilter(iconTintColor))
        }
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setText(charSequence: CharSequence?) {
        textView.text = charSequence
    }

    /**
     * One color serves the label, the loading text and the spinner.
     */
    fun setTextColor(i: Int) {
        textView.setTextColor(i)
        loadingTextView.setTextColor(i)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(i, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Takes a string resource id rather than a char sequence.
     */
    fun setText(i: Int) {
        textView.setText(i)
    }
}
