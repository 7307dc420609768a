/*
 * Shows a vertical list of premium direct-video items that come after the current item in a
 * section's feed, under a "More from" header. loadItems flattens the section's items, expanding
 * grouped items into their children. It keeps what follows currentItem, filters it through
 * toVideoUrlItem and hands the result to the adapter; an empty section triggers a refresh instead.
 * subscribe listens for the section's fetch events on the main thread and appends newly emitted
 * qualifying items, and dispose ends that subscription. Item clicks start video playback, and
 * header clicks request more items.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.util.AppUtils
import app.util.StringFormatter
import app.util.observeOnMain
import app.util.rx.ObserverAdapter
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.VideoLauncher
import flipboard.util.bindTo
import io.reactivex.disposables.Disposable

/**
 * View containing the "More from [X]" content for a section
 */
class SectionMoreFeedView(
    private val activity: BaseActivity,
    private val section: Section,
    private val navFrom: String,
    private var currentItem: FeedItem?
) {
    /**
     * Bridges adapter clicks to playback and paging; the adapter receives it at construction.
     */
    private val listener = object : ItemActionListener {
        override fun onItemClicked(itemId: ValidItem<FeedItem>, itemView: View) {
            VideoLauncher.playFeedItem(
                activity,
                section.remoteId,
                itemId.id,
                itemId.legacyItem,
                null,
                navFrom,
                true,
                true,
                UsageEvent.PlaybackStartMethodData.item.name
            )
        }

        override fun onHeaderClicked() {
            // Requesting more does not touch the adapter directly; new items only appear through
            // the ItemEmitted handling in subscribe, so nothing is added while unsubscribed.
            SectionRefresher.loadMore(section)
        }
    }

    private val adapter = SectionMoreAdapter(listener)

    private val recyclerView = RecyclerView(activity).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // The background uses the divider color, matching the rectangles DividerDecoration draws.
        setBackgroundColor(AppUtils.getAttrColor(activity, R.attr.dividerDefault))
        layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        adapter = this@SectionMoreFeedView.adapter
        addItemDecoration(DividerDecoration())
    }

    /**
     * Kept so dispose can end the event stream started in subscribe.
     */
    private var subscription: Disposable? = null

    /**
     * Get the underlying view
     */
    fun getView() = recyclerView

    /**
     * Set the current item
     */
    fun setItem(item: FeedItem?) {
        this.currentItem = item

        // Rebuilds the whole list so it begins just after the new item.
        loadItems()

        // Jumps to the top so the items directly following the new item are visible.
        recyclerView.scrollToPosition(0)
    }

    /**
     * Subscribe to fetch events.
     *
     * Must be paired with "dispose" to close the subscription.
     */
    fun subscribe() {
        subscription = section.itemEventBus.events()
            .observeOnMain()
            .doOnNext { changeEvent ->
                when (changeEvent) {
                    is Section.FetchEvent.MetadataProcessed -> {
                        // Load-more fetches leave the header alone; only a fresh fetch recomputes
                        // it.
                        if (!changeEvent.isLoadMore) {
                            adapter.setHeaderTitle(getHeaderTitle())
                        }
                    }
                    is Section.FetchEvent.ItemEmitted -> {
                        val item = changeEvent.item

                        // Hidden items and the item already being viewed are skipped; a grouped
                        // item contributes its children, and a plain item contributes itself.
                        if (!section.isItemHidden(item) && item != currentItem) {
                            for (i in item.items ?: listOf(item)) {
                                toVideoUrlItem(i)?.let {
                                    adapter.addItem(it)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
            .bindTo(recyclerView)
            .subscribeWith(ObserverAdapter())
        // Loading after the subscription exists means a refresh started for an empty section is
        // seen here as ItemEmitted events.
        loadItems()
    }

    /**
     * Dispose of any subscriptions
     */
    fun dispose() {
        subscription?.dispose()
    }

    private fun loadItems() {
        if (section.items.isNotEmpty()) {
            val feedItems = ArrayList<FeedItem>()

            for (i in section.items) {
                val items = i.items ?: listOf(i)
                feedItems.addAll(items)
            }

            // indexOf gives -1 when currentItem is null or absent, so the start becomes 0 and
            // everything is shown; with the current item at index 2 of 5, indexes 3 and 4 are
            // shown.
            val startOfList = feedItems.indexOf(currentItem) + 1
            val itemsToDisplay = feedItems.subList(startOfList, feedItems.size)
            updateAdapter(itemsToDisplay)
        } else {
            // Nothing cached yet, so a fetch is started; its items reach the adapter only through
            // the subscription.
            SectionRefresher.refresh(section, false)
        }
    }

    private fun updateAdapter(items: List<FeedItem>) {
        val filteredItems = ArrayList<VideoUrlItem<FeedItem>>()

        for (item in items) {
            if (!section.isItemHidden(item)) {
                toVideoUrlItem(item)?.let {
                    filteredItems.add(it)
                }
            }
        }

        val title = getHeaderTitle()

        adapter.setAdapterItems(filteredItems, title)
    }

    private fun getHeaderTitle(): String {
        val title = section.displayTitle ?: activity.getString(R.string.placeholder_title)
        return StringFormatter.format(activity.getString(R.string.more_from_section_format), title)
    }

    /**
     * Returns the item only if it converts to a VideoUrlItem whose URL path ends in .mp4 or .m3u8,
     * whose legacy item is premium, and whose source domain is not youtube.com; otherwise null,
     * which callers drop. A query string after .m3u8 still passes, since the parsed path excludes
     * it.
     */
    private fun toVideoUrlItem(item: FeedItem): VideoUrlItem<FeedItem>? {
        val videoItem = item.toVideoItem(false)

        return if (videoItem is VideoUrlItem) {
            val path = Uri.parse(videoItem.videoUrl)?.path

            if (path != null &&
                videoItem.legacyItem.isPremium &&
                videoItem.sourceDomain != "youtube.com" &&
                (path.endsWith(".mp4") || path.endsWith(".m3u8"))) {
                return videoItem
            } else {
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Callbacks for actions on the listed items
     */
    interface ItemActionListener {
        /**
         * Called when an item is clicked
         */
        fun onItemClicked(itemId: ValidItem<FeedItem>, itemView: View)

        /**
         * Called when the header is clicked
         */
        fun onHeaderClicked()
    }

    /**
     * Decoration for dividers
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply {
            color = AppUtils.getAttrColor(activity, R.attr.dividerDefault)
        }
        /**
         * Pixel height used both as the gap reserved above each row and as the height of the drawn
         * divider.
         */
        private val height = activity.resources.getDimensionPixelSize(R.dimen.package_divider_height)

        /**
         * The first adapter position gets no top gap; every other row is pushed down by height,
         * leaving room for onDraw.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val isFirst = parent.getChildAdapterPosition(view) == 0
            outRect.set(0, if (isFirst) 0 else height, 0, 0)
        }

        // Draws a divider in the gap above every child except the first
        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val pos = parent.getChildAdapterPosition(child)
                val right = parent.width.toFloat()

                if (pos > 0) {
                    val top = child.top.toFloat()
                    // Despite its name, left is a vertical coordinate: the child's top minus its
                    // top margin, the lower edge of the gap reserved by getItemOffsets, so the
                    // rectangle fills the height pixels above it.
                    val left = top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
                    c.drawRect(0f, left - height, right, left, paint)
                }
            }
        }
    }
}
