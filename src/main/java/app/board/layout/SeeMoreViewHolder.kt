/*
 * A see-more row for a package. bind stores the row's franchise item, and a tap anywhere on the
 * row forwards that item's section link, if it has one, to the action handler.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.board.layout.SectionFeedController.SectionActionListener as ActionHandler
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.service.Section
import flipboard.util.TextFormatting

class SeeMoreViewHolder(parent: ViewGroup, private val actionHandler: ActionHandler) : SectionItemHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_see_more, parent, false)) {
    private lateinit var franchiseItem: FranchiseItem<FeedItem>
    private val seeMoreTextView: TextView

    init {
        seeMoreTextView = itemView.findViewById(ResourceIds.package_see_more_text)
        // franchiseItem is read at tap time, so the most recent bind decides the link; a null link
        // makes the tap do nothing.
        itemView.setOnClickListener { franchiseItem.sectionLink?.let { actionHandler.onLinkClicked(it) } }
        // The layout's text is capitalized once, when the holder is created.
        seeMoreTextView.text = TextFormatting.capitalizeWords(seeMoreTextView.text)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        packageItem as PackageItemRow
        franchiseItem = packageItem.franchiseItem
    }
}
