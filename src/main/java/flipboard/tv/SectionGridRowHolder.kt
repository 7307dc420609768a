/*
 * Shows up to three section links from a SectionGridItem as tiles in one home-screen row, and
 * passes a tile tap to the TvHomeListener. The three view lists are parallel: tile i, image i and
 * title i belong together, and bind fills them from sectionLinks by that same index. Click
 * listeners are attached once, at construction, and look up the holder's sectionLinks only when
 * tapped, so a recycled holder reports the links of whatever item it was bound to last.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.FLMediaView
import flipboard.model.ValidSectionLink
import flipboard.util.ImageLoader

class SectionGridRowHolder constructor(parent: ViewGroup, eventHandler: TvHomeView.TvHomeListener) : HomeViewHolder(
    LayoutInflater.from(parent.context)
        .inflate(LayoutRes.flipboard_tv_home_section_grid_row, parent, false)
) {

    /**
     * Entries 0 to 2 must line up across all three lists, because bind and the click listeners
     * index them the same way.
     */
    private val tileViews = listOf<View>(
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_tile_1),
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_tile_2),
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_tile_3)
    )

    private val imageViews = listOf<FLMediaView>(
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_image_1),
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_image_2),
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_image_3)
    )

    private val titleViews = listOf<TextView>(
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_title_1),
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_title_2),
        itemView.findViewById(ResourceIds.flipboard_tv_home_section_grid_row_title_3)
    )

    /**
     * Replaced on each bind; tile listeners read it at tap time instead of keeping their own copy.
     */
    private lateinit var sectionLinks: List<ValidSectionLink>

    init {
        tileViews.forEachIndexed { index, view -> view.setOnClickListener(TileClickListener(index, this, eventHandler)) }
    }

    override fun bind(item: HomeItem) {
        sectionLinks = (item as SectionGridItem).sectionLinks
        // There are always three slots: with two links, slot 2 is hidden, and any links after the
        // third are ignored.
        for (i in 0 until 3) {
            val sectionLink = sectionLinks.getOrNull(i)
            if (sectionLink != null) {
                tileViews[i].visibility = View.VISIBLE
                ImageLoader.with(itemView.context).load(sectionLink.image).into(imageViews[i])
                titleViews[i].text = sectionLink.title
            } else {
                // GONE rather than INVISIBLE, so an empty slot takes no space in the row; its old
                // image and title stay set but are not seen.
                tileViews[i].visibility = View.GONE
            }
        }
    }

    private class TileClickListener constructor(
        private val index: Int,
        private val holder: SectionGridRowHolder,
        private val eventHandler: TvHomeView.TvHomeListener
    ) : View.OnClickListener {

        override fun onClick(view: View) {
            // getOrNull means a tap on a slot with no link does nothing.
            val sectionLink = holder.sectionLinks.getOrNull(index)
            if (sectionLink != null) {
                eventHandler.onSectionLinkClick(sectionLink)
            }
        }
    }

    companion object
}
