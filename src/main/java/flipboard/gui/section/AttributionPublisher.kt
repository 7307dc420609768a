/*
 * Shows a feed item's attribution line, with a red bolt icon at the start when the item's content
 * quality is "high". bind stores the section and item, sets or clears the icon and builds the
 * text. setInverted switches the text color between white and light gray and rebuilds the text
 * from the stored item and section. Text is only built once an item has been bound, so calling
 * setInverted before bind leaves the text empty.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.util.AppUtils
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher : FLTextView, SectionItem {
    private var item: FeedItem? = null
    private var section: Section? = null
    private var inverted = false

    /**
     * Loaded on first use and reused for every later high-quality bind.
     */
    private val highQualityIcon: Drawable? by lazy {
        ContextCompat.getDrawable(context, DrawableRes.ic_redbolt)
    }

    constructor(context: Context) : super(context) {
        // Sets the gap between the bolt icon and the text.
        compoundDrawablePadding = resources.getDimensionPixelSize(DimenRes.item_space_small)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        compoundDrawablePadding = resources.getDimensionPixelSize(DimenRes.item_space_small)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        compoundDrawablePadding = resources.getDimensionPixelSize(DimenRes.item_space_small)
    }

    private fun updateText() {
        val textColor = AppUtils.getColor(context, if (inverted) ColorRes.white else ColorRes.text_lightgray)
        setTextColor(AppUtils.getColor(context, if (inverted) ColorRes.white else ColorRes.text_lightgray))
        // The same color is also passed to the formatter along with the stored section and item.
        text = item?.let { FollowerCountFormatter.buildAttribution(context, section, it, textColor, true, true, true) }
    }

    override fun bind(section: Section?, item: FeedItem) {
        this.item = item
        this.section = section
        // Passing null when the quality is not "high" removes any bolt left by an earlier bind.
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (item.contentQuality == "high") highQualityIcon else null, null, null, null
        )
        updateText()
    }

    override fun setInverted(inverted: Boolean) {
        // Skips the rebuild when the value has not changed.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
