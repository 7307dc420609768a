/*
 * Shows one horizontal strip of video cards by placing a RecyclerView as this holder's item view
 * and feeding it a nested adapter. On bind, the outer list's VideoListItem is copied into the
 * shared items list and the nested adapter is refreshed. The nested adapter, the spacing
 * decoration and each card's click handler all read the outer holder's items, viewType and
 * sectionId. The outer view type picks the card layout and the edge spacing, so one holder
 * instance always draws a single card size.
 */
package flipboard.tv

import android.graphics.Rect
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.setTextOrHide
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.tv.HomeContentAdapter.Companion.ViewType
import flipboard.tv.TvHomeView.TvHomeListener
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting

/**
 * The default builds a plain RecyclerView from the parent's context, so callers normally pass only
 * the parent, listener and type.
 */
class HomeCarouselViewHolder(
        parent: ViewGroup,
        private val eventHandler: TvHomeListener,
        private val viewType: ViewType,
        recyclerView: RecyclerView = RecyclerView(parent.context)
) : HomeViewHolder(recyclerView) {

    /**
     * Shared by the nested adapter and the decoration; it is refilled on every bind and never
     * replaced, so both keep a live reference.
     */
    private val items = mutableListOf<VideoItem<FeedItem>>()
    private val adapter = CarouselAdapter()

    /**
     * Resolved on first use, which is the first getItemOffsets call, because resources are needed
     * from the view's context.
     */
    private val itemSpacing: Int by lazy {
        itemView.context.resources.getDimensionPixelSize(
                if (viewType == ViewType.ITEM_CAROUSEL_LARGE) DimenRes.spacing_10 else DimenRes.spacing_12
        )
    }

    /**
     * Set by bind and read when a card is clicked, so every card in the strip reports the same
     * section.
     */
    private lateinit var sectionId: String

    init {
        recyclerView.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter

        // Outer spacing only before the first and after the last item
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // With 5 items, position 0 gets itemSpacing on its left and position 4 gets it on
                // its right, and the middle cards get nothing. With a single item only the first
                // branch matches, so that card gets left spacing only.
                when (parent.getChildAdapterPosition(view)) {
                    0 -> outRect.set(itemSpacing, 0, 0, 0)
                    items.lastIndex -> outRect.set(0, 0, itemSpacing, 0)
                }
            }
        })
    }

    /**
     * Copying the list and then calling notifyDataSetChanged makes the nested adapter redraw every
     * card from the new contents.
     */
    override fun bind(item: HomeItem) {
        val listItem = item as VideoListItem
        items.clear()
        items.addAll(listItem.items)
        adapter.notifyDataSetChanged()
        sectionId = listItem.sectionId
    }

    /**
     * Only the two carousel types map to a layout; any other type throws, so this holder must only
     * be created for carousel rows.
     */
    fun createViewHolder(viewType: ViewType, parent: ViewGroup): CarouselItemViewHolder {
        val layout = when (viewType) {
            ViewType.ITEM_CAROUSEL_LARGE -> LayoutRes.flipboard_tv_home_item_carousel_large
            ViewType.ITEM_CAROUSEL_SMALL -> LayoutRes.flipboard_tv_home_item_carousel_small
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
        return CarouselItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemViewHolder>() {

        override fun onBindViewHolder(holder: CarouselItemViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size

        /**
         * Every position reports the outer holder's type, so the ordinal is turned back into the
         * enum in onCreateViewHolder.
         */
        override fun getItemViewType(position: Int) = viewType.ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemViewHolder {
            // Indexing values() with the ordinal reverses getItemViewType; for example
            // ITEM_CAROUSEL_LARGE's ordinal maps back to ITEM_CAROUSEL_LARGE.
            return when (val enumViewType = ViewType.values()[viewType]) {
                ViewType.ITEM_CAROUSEL_LARGE,
                ViewType.ITEM_CAROUSEL_SMALL -> {
                    createViewHolder(enumViewType, parent)
                }
                else -> {
                    throw IllegalArgumentException("View type ($viewType) is not recognized!")
                }
            }
        }
    }

    inner class CarouselItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private lateinit var videoItem: VideoItem<FeedItem>

        private val imageView = itemView.findViewById<FLMediaView>(ResourceIds.flipboard_tv_home_item_carousel_image)
        private val titleView = itemView.findViewById<TextView>(ResourceIds.flipboard_tv_home_item_carousel_title)
        private val durationView = itemView.findViewById<TextView>(ResourceIds.flipboard_tv_home_item_carousel_duration)
        private val publisherTitleView = itemView.findViewById<TextView>(ResourceIds.flipboard_tv_home_item_carousel_publisher_title)
        private val publisherAvatarView = itemView.findViewById<FLMediaView?>(ResourceIds.flipboard_tv_home_item_carousel_publisher_avatar)
        private val timestampView = itemView.findViewById<TextView?>(ResourceIds.flipboard_tv_home_item_carousel_timestamp)

        init {
            // Passes the bound video, the strip's sectionId and the clicked view, so a card must
            // be bound before it can be clicked.
            itemView.setOnClickListener {
                eventHandler.onItemClick(videoItem, sectionId, it)
            }
        }

        fun bind(item: VideoItem<FeedItem>) {
            videoItem = item
            val context = itemView.context
            val sourceSectionLink = videoItem.authorSectionLink

            ImageLoader.with(context)
                    .load(videoItem.image)
                    .into(imageView)

            titleView.text = videoItem.title
            publisherTitleView.text = sourceSectionLink?.title

            // The duration is read as seconds, so 125 becomes "02:05" and 3725 becomes "1:02:05".
            // A null duration gives a null string, and that hides the view.
            val duration = videoItem.duration?.let {
                DateUtils.formatElapsedTime(it.toLong())
            }
            if (!duration.isNullOrBlank()) {
                durationView.visibility = View.VISIBLE
                durationView.text = duration
            } else {
                durationView.visibility = View.GONE
            }

            // The avatar view is nullable because the inflated layout may not contain it, and it
            // is also hidden when the author link has no image.
            publisherAvatarView?.let {
                if (sourceSectionLink?.image != null) {
                    it.visibility = View.VISIBLE
                    ImageLoader.with(context)
                            .load(sourceSectionLink.image)
                            .into(it)
                } else {
                    it.visibility = View.GONE
                }
            }

            timestampView?.apply {
                // When there is no creation date the value is null, and setTextOrHide is given
                // null instead of text.
                val prettyTime = videoItem.dateCreated?.let {
                    TextFormatting.formatRelativeAge(it, itemView.context, false)
                }
                setTextOrHide(prettyTime)
            }
        }
    }
}
