package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/** Takes the slot of an item the user hid or flagged: [layout] with its "removed" text, showing no item. */
class FlaggedViewHolder(context: Context, parent: ViewGroup, layout: Int) : SectionItemView {
    private val flaggedView: View = LayoutInflater.from(context).inflate(layout, parent, false)

    override fun getView(): View = flaggedView

    override fun getItem(): FeedItem? = null

    // The slot stays a placeholder whatever item is bound to it.
    override fun bind(section: Section, item: FeedItem) = Unit
}
