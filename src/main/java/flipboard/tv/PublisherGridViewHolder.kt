/*
 * Renders one row of up to four publisher tiles from a PublisherGridItem, each with an image and a
 * title. Tile views are looked up once in the constructor, and bind fills them by index from the
 * item's section links. Click listeners, also wired once, read whatever list the latest bind
 * stored, so a tile click always reflects the current row's data.
 */
package flipboard.tv

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.model.ValidSectionLink
import flipboard.tv.TvHomeView.TvHomeListener
import flipboard.util.ImageLoader

class PublisherGridViewHolder(parent: ViewGroup, eventHandler: TvHomeListener) : HomeViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.flipboard_tv_home_publisher_grid_row, parent, false)
) {

    /**
     * The order of this list defines tile indexes 0 to 3, and that order matches the sectionLinks
     * indexes used in bind and in the clicks.
     */
    private val rowViews = listOf(
        itemView.findViewById<View>(ResourceIds.flipboard_tv_home_publisher_grid_row_tile_1),
        itemView.findViewById<View>(ResourceIds.flipboard_tv_home_publisher_grid_row_tile_2),
        itemView.findViewById<View>(ResourceIds.flipboard_tv_home_publisher_grid_row_tile_3),
        itemView.findViewById<View>(ResourceIds.flipboard_tv_home_publisher_grid_row_tile_4)
    )

    private val tileImageViews = rowViews.map { it.findViewById<ImageView>(ResourceIds.flipboard_tv_home_publisher_grid_tile_image) }
    private val titleTextViews = rowViews.map { it.findViewById<TextView>(ResourceIds.flipboard_tv_home_publisher_grid_tile_title) }

    private lateinit var sectionLinks: List<ValidSectionLink>

    /**
     * Index-based lookup with getOrNull means a click on a tile with no link does nothing instead
     * of throwing.
     */
    init {
        rowViews.forEachIndexed { index, view ->
            view.setOnClickListener {
                sectionLinks.getOrNull(index)?.let {
                    eventHandler.onSectionLinkClick(it)
                }
            }
        }
    }

    override fun bind(item: HomeItem) {
        sectionLinks = (item as PublisherGridItem).sectionLinks
        // Always visits all four tiles, so tiles left over from an earlier, longer row are updated
        // too; with 2 links, tiles 0 and 1 show and tiles 2 and 3 are hidden.
        for (index in 0 until ROW_SIZE) {
            val sectionLink = sectionLinks.getOrNull(index)

            if (sectionLink != null) {
                rowViews[index].visibility = View.VISIBLE
                ImageLoader.with(itemView.context)
                    .load(sectionLink.image)
                    .into(tileImageViews[index])

                titleTextViews[index].text = sectionLink.title
            } else {
                // INVISIBLE keeps the empty tile's space, so a short row stays aligned with full
                // rows; the old image and title are left in place but not shown.
                rowViews[index].visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        /**
         * Must equal the number of tile views in rowViews, or bind would index past them.
         */
        private const val ROW_SIZE = 4
    }
}
