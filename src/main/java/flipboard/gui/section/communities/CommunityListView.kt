/*
 * Shows a list of magazines as a vertical grid of tiles in a RecyclerView it builds for the given
 * activity. setCommunities wraps each Magazine in a CommunityItem, stores the new list and tells
 * the adapter to rebind. The adapter and its view holders read that shared items list by position.
 * Tapping a tile opens its magazine, and tapping the tile's options view opens a popup of section
 * actions for it.
 */
package flipboard.gui.section.communities

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.DimenRes
import app.resources.ResourceIds
import flipboard.activities.BaseActivity
import flipboard.gui.ActionPopupMenu
import flipboard.gui.GridSpacingDecoration2
import flipboard.gui.MagazineTileView
import flipboard.gui.bindView
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationHelper

internal class CommunityListView(
        private val activity: BaseActivity
) {
    val recyclerView = RecyclerView(activity)
    private val adapter = CommunityAdapter()
    private var items: List<CommunityItem> = listOf()

    init {
        // Tablets size the grid to the profile width dimension, and phones to the full screen
        // width in pixels.
        val width = if(FlipboardManager.instance.isTablet()) {
            activity.resources.getDimensionPixelSize(DimenRes.profile_width)
        } else {
            activity.resources.displayMetrics.widthPixels
        }
        // Integer division rounds the column count down. For example, a 1080 px width with a 320
        // px minimum tile width gives 3 columns.
        val columns = width / activity.resources.getDimensionPixelSize(DimenRes.tile_min_width)
        val gridLayoutManager = GridLayoutManager(activity, columns, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        (recyclerView.context).apply {
            // The spacing decoration gets the same column count as the layout manager.
            recyclerView.addItemDecoration(GridSpacingDecoration2(this, columns))
        }
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Anchors the popup on the tile's options view. The magazine is turned into a Section through
     * the user's getOrCreateSection, using its remote id, feed type, title and image. This gives
     * the added section actions a section to work on before the menu is shown.
     */
    private fun showMenu(item: CommunityItem, buttonView: View) {
        ActionPopupMenu(activity, buttonView).apply {
            val mag = item.magazine
            val section = FlipboardManager.instance.user.getOrCreateSection(mag.remoteid, mag.feedType, mag.title, "flipboard", mag.image?.getImage(), false)
            SectionActionLogger.addSectionActions(this, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", false)
        }.show()
    }


    fun setCommunities(communities: List<Magazine>) {
        // Replaces the whole list rather than changing the old one.
        items = communities.map { CommunityItem(it) }
        // Does a full refresh with no diffing, so every visible tile is bound again.
        adapter.notifyDataSetChanged()
    }

    private inner class CommunityAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The cast holds because onCreateViewHolder only creates CommunityViewHolder instances.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as CommunityViewHolder).bind(items[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommunityViewHolder {
            return CommunityViewHolder(parent)
        }
    }

    private inner class CommunityViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {
        /**
         * Set on every bind. The click listeners are registered once in init and read this field
         * when clicked, so a recycled holder acts on the item it last bound.
         */
        private lateinit var groupItem: CommunityItem
        private val tileView: MagazineTileView = itemView as MagazineTileView
        private val actionMenu by bindView<View>(ResourceIds.magazine_tile_options)


        init {
            tileView.setOnClickListener {
                NavigationHelper.openMagazine(activity, groupItem.magazine, "profile")
            }
            actionMenu.setOnClickListener {
                showMenu(groupItem, actionMenu)
            }

        }

        fun bind(item: CommunityItem, position: Int) {
            groupItem = item

            // Colors cycle by position. With 4 colors, position 5 uses index 1.
            val color = SectionActionLogger.getColors()[position % SectionActionLogger.getColors().size]
            tileView.bindGroup(item, true, color)
        }
    }
}
