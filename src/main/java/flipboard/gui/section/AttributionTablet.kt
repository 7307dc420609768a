package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import app.resources.ColorRes
import app.util.AppUtils
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

/** The attribution line of a tablet item: where it is from, its section and when. */
class AttributionTablet(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    private var section: Section? = null
    private var item: FeedItem? = null
    private var inverted = false

    fun bind(section: Section?, item: FeedItem) {
        this.section = section
        this.item = item
        val color = AppUtils.getColor(context, if (inverted) ColorRes.white else ColorRes.grey_text_attribution)
        setTextColor(color)
        text = FollowerCountFormatter.buildAttribution(context, section, item, color, true, true, true)
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        item?.let { bind(section, it) }
    }
}
