/*
 * Shows a horizontally scrolling, snapping carousel of magazines taken from a feed item's child
 * items, under a fixed header and subheader. The constructor inflates the layout into this view
 * and looks up the three child views. bind then fills them from a section and item, and it must
 * run before getItem or onPageActiveChanged, because both read the lateinit fields. When the page
 * becomes active, the item is reported as shown to the optional tracker.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.view.ViewProvider
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionTracker
import flipboard.model.FeedItem
import flipboard.service.Section

class MagazineRecCarouselView : ConstraintLayout, ItemContainer, ViewProvider {

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private val rootView: View
    private val headerView: FLTextView
    private val subheaderView: FLTextView
    private val carouselList: RecyclerView
    var sectionViewUsageTracker: SectionTracker? = null

    constructor(context: Context) : super(context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.mag_rec_card_carousel_view, this)
        headerView = rootView.findViewById(R.id.magazine_rec_framing_header)
        subheaderView = rootView.findViewById(R.id.magazine_rec_framing_subheader)
        carouselList = rootView.findViewById(R.id.magazine_carousel_list)
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        headerView.text = context.getString(R.string.topic_rec_card_value_prop_header)
        subheaderView.text = context.getString(R.string.magazine_recommendation_default_framing_subheader)
        val snapHelper = androidx.recyclerview.widget.LinearSnapHelper()
        // A null child list becomes an empty list, so the adapter always receives a list.
        val magazines = item.items ?: listOf()
        carouselList.adapter = MagazineCarouselAdapter(context, section, magazines)
        carouselList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // A RecyclerView snap helper throws when a fling listener is already set, so this check
        // stops a rebind from attaching a second helper and the first one stays in use.
        if (carouselList.onFlingListener == null) {
            snapHelper.attachToRecyclerView(carouselList)
        }
        val itemSpacing = resources.getDimensionPixelSize(R.dimen.spacing_24)
        carouselList.addItemDecoration(SpacingItemDecoration(itemSpacing))
    }

    fun isPageTrackable(): Boolean = false

    fun setActionListener(index: Int, listener: OnClickListener?) {
        // no-op
    }

    fun canShow(index: Int): Boolean = false

    /**
     * Logs only on activation and returns the flag it was given unchanged.
     */
    fun onPageActiveChanged(active: Boolean): Boolean {
        if (active) {
            sectionViewUsageTracker?.logItemShown(section, feedItem,
                    "pageboxCarousel", "recommended_topic_magazines",
                    feedItem.itemInsertIndex)
        }
        return active
    }

    class SpacingItemDecoration(space: Int) : RecyclerView.ItemDecoration() {

        private val spaceSize = space

        /**
         * Every item except adapter position 0 gets a left inset of spaceSize. With three items
         * the gaps fall before positions 1 and 2, and the first item stays flush with the start of
         * the list.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.left = spaceSize
            }
        }
    }

}
