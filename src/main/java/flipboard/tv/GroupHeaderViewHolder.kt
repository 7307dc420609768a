/*
 * Renders a group header row by showing the item's title and a second view that forwards the bound
 * item's link to the listener when clicked. Each bind replaces the stored item, so the single
 * click listener set in init always acts on the latest bound header.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.tv.TvHomeView.TvHomeListener

class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: TvHomeListener) : HomeViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.flipboard_tv_home_group_header, parent, false)
) {

    private val titleView = itemView.findViewById<TextView>(ResourceIds.flipboard_tv_home_group_header_title)
    private val viewAllView = itemView.findViewById<View>(ResourceIds.flipboard_tv_home_group_header_view_all)
    /**
     * Assigned only in bind, so bind must run before the click listener below can fire.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem

    init {
        viewAllView.setOnClickListener {
            groupHeaderItem.link?.let {
                eventHandler.onSectionLinkClick(it)
            }
        }
    }

    override fun bind(item: HomeItem) {
        this.groupHeaderItem = item as GroupHeaderItem
        titleView.text = groupHeaderItem.title
        // Hidden with GONE when there is no link, so the row collapses rather than leaving an
        // empty gap.
        viewAllView.visibility = if (groupHeaderItem.link != null) View.VISIBLE else View.GONE
    }

}
