/*
 * A single-line, centered, upper-cased topic label whose text color and background follow two
 * flags, selected and inverted, with selected taking priority. Every constructor applies the same
 * text styling. The ones given attributes also read an optional text size and three background
 * overrides from the theme, then recolor. bind fills in the text and wires a click that opens the
 * linked section. Touches can optionally go through a scaler before normal handling.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import app.resources.R
import app.util.AppUtils
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.TextFormatting
import flipboard.util.TouchScaler

class TopicTagView : FLTextView {

    private val textSize: Float = 12f

    /**
     * This receives events only while touchScalingEnabled is true.
     */
    private val touchScaler = TouchScaler(this, 0.95f, 100)

    /**
     * Whether this tag scales when touched.
     */
    var touchScalingEnabled: Boolean = false

    /**
     * True to display this link as inverted colors.
     */
    var inverted: Boolean = false
        set(value) {
            // Only recolors when the value actually changes.
            if (field != value) {
                field = value
                updateColors(inverted, selected)
            }
        }

    /**
     * Selection is kept here and reported by the isSelected override, so colors depend on this
     * flag alone.
     */
    private var selected = false
    private var selectedBackground = R.drawable.topic_tag_solid_red_selector
    private var unselectedBackground = R.drawable.topic_tag_border_gray_selector
    private var invertedBackground = R.drawable.topic_tag_border_white_selector

    override fun isSelected(): Boolean = selected

    /**
     * Without attributes, the view keeps the 12 dp default size and the built-in backgrounds.
     */
    constructor(context: Context) : super(context) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.defaultTypeface

        setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        updateColors(inverted, selected)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.defaultTypeface

        applyAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        letterSpacing = 0.05f
        typeface = FlipboardManager.instance.defaultTypeface

        applyAttributes(attrs, defStyleAttr)
    }

    private fun applyAttributes(attributes: AttributeSet, defStyleAttr: Int) {
        val array = context.theme.obtainStyledAttributes(
                attributes,
                R.styleable.TopicTagView,
                defStyleAttr,
                0
        )
        // getDimensionPixelSize yields pixels, so a supplied size uses PX units, for example 36
        // becomes 36 px; the -1 fallback means the attribute is absent and the 12 dp default
        // applies.
        array.getDimensionPixelSize(R.styleable.TopicTagView_android_textSize, -1).also { textSize ->
            if (textSize == -1) {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, this@TopicTagView.textSize)
            } else {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
        }


        // Each override falls back to the current default resource when the attribute is not set.
        selectedBackground = array.getResourceId(R.styleable.TopicTagView_selectedBackground, selectedBackground)
        unselectedBackground = array.getResourceId(R.styleable.TopicTagView_unselectedBackground, unselectedBackground)
        invertedBackground = array.getResourceId(R.styleable.TopicTagView_invertedBackground, invertedBackground)
        // Runs after the backgrounds are read, so the overrides show at once. The array is
        // recycled only after all reads are done.
        updateColors(inverted, selected)
        array.recycle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            // The scaler sees the event first, and the base handling still runs, so clicks keep
            // working.
            touchScaler.handleTouch(event)
        }

        return super.onTouchEvent(event)
    }

    override fun setSelected(selected: Boolean) {
        // Repeated calls with the same value skip reloading the color and background.
        if (this.selected != selected) {
            this.selected = selected
            updateColors(inverted, selected)
        }
    }

    /**
     * Set the text inside this topic tag. Caps it and then passes it through the text formatter.
     */
    fun setTopicText(topicDisplayName: String) {
        // The text is upper-cased with the view's text locale before formatting.
        text = TextFormatting.formatTopicTitle(topicDisplayName.uppercase(textLocale))
    }

    private fun updateColors(inverted: Boolean, selected: Boolean) {
        val textColor: Int
        val background: Int
        // Selected wins over inverted: a tag that is both gets white text on the selected
        // background.
        when {
            selected -> {
                textColor = R.color.white
                background = selectedBackground
            }
            inverted -> {
                textColor = R.color.white
                background = invertedBackground
            }
            else -> {
                textColor = R.color.topic_tag_text
                background = unselectedBackground
            }
        }
        setTextColor(AppUtils.getColor(context, textColor))
        setBackgroundResource(background)
    }

    fun bind(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        // A null title shows as empty text.
        setTopicText(topicSectionLink.title.orEmpty())
        setOnClickListener {
            // Each bind replaces the previous click listener. The click opens the linked section
            // and passes "topic_tag" to launch.
            SectionLauncher.of(topicSectionLink, item.flintAd, section)
                    .launch(context, "topic_tag")
        }
    }
}
