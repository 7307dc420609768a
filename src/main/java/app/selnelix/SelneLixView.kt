/*
 * Shows the user's sections as a checkable list in a RecyclerView and reports which ones are
 * selected. The outer class owns the sources list, and the inner adapter and view holders read it
 * on every bind, so replacing it takes effect only after the adapter is notified. Tapping a row
 * flips that item's selection and passes the whole selected subset to sourcesUpdated. The search
 * field hands this view to showSearch, and addSection puts a new section at the top already
 * selected, refreshes the list and reports the selection again.
 */
package app.selnelix

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.setTextOrHide
import flipboard.activities.BaseActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import flipboard.model.Image
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.activity

class SelneLixView(private val activity: BaseActivity, val sourcesUpdated: (List<SourceItem>) -> Unit,
                       private val shouldHide: (Section) -> Boolean = NeverHideSection,
                       val showSearch: (SelneLixView) -> Unit) {
    val view = View.inflate(activity, LayoutRes.bag_board_sources, null)

    /**
     * Cover stories and any section for which shouldHide returns true are dropped. The image falls
     * back from the toc item's image to the toc section's image to imageUrl wrapped as an Image,
     * magazines come out not selectable, and every item starts unselected.
     */
    private var sources = FlipboardManager.instance.user.sections.filter { !(it.isCoverStories || shouldHide(it)) }.map { section ->
        SourceItem(section.remoteId,
                section.displayTitle ?: "Unknown",
                section.authorName,
                section.tocItem?.getAvailableImage() ?: section.tocSection.image ?: section.imageUrl?.let { Image(originalURL = it) },
                !section.isMagazine)
    }

    private val adapter: SourceAdapter

    init {
        view.findViewById<RecyclerView>(ResourceIds.bag_board_sources_recyclerview).let {
            // The adapter is assigned exactly once here, inside let, so the val is set in init. It
            // reads the current sources on each call rather than keeping a copy.
            adapter = SourceAdapter(activity)
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(it.activity())
        }

        view.findViewById<View>(ResourceIds.bag_board_search_field).setOnClickListener {
            showSearch(this)
        }
    }

    fun addSection(section: Section) {
        // The list is rebuilt with the new section at index 0 and marked selected. Nothing is
        // deduplicated, so adding a section already listed gives two rows with the same remoteId.
        sources = listOf(section)
                .map {
                    SourceItem(it.remoteId,
                            it.displayTitle ?: "Unknown",
                            it.authorName,
                            it.tocItem?.getAvailableImage() ?: it.tocSection.image ?: it.imageUrl?.let { imageUrl -> Image(originalURL = imageUrl) },
                            !it.isMagazine,
                            true)
                }
                .plus(sources)
        adapter.notifyDataSetChanged()
        // All selected items are reported, not just the one that was added.
        val selectedSections = sources.filter { it.isSelected }
        sourcesUpdated(selectedSections)
    }

    inner class SourceAdapter(private val activity: BaseActivity) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            holder.bind(sources[position])
        }

        override fun getItemCount(): Int {
            return sources.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
            return SourceViewHolder(activity, parent)
        }

    }

    inner class SourceViewHolder(private val activity: BaseActivity, parent: ViewGroup): RecyclerView.ViewHolder(activity.layoutInflater.inflate(LayoutRes.bag_board_source, parent, false)) {
        var item: SourceItem? = null
            private set
        val imageView: FLMediaView by bindView(ResourceIds.bag_board_source_image)
        val titleView: FLTextView by bindView(ResourceIds.bag_board_source_title)
        private val subtitleView: FLTextView by bindView(ResourceIds.bag_board_source_subtitle)
        private val checkMarkView: View by bindView(ResourceIds.bag_board_source_check)

        init {
            // The listener is set once per holder and reads item at click time, so a recycled
            // holder toggles whatever item it was last bound to. Before any bind, item is null and
            // a click does nothing.
            itemView.setOnClickListener {
                item?.apply {
                    isSelected = !isSelected
                    // The check mark is updated in place instead of rebinding. INVISIBLE keeps the
                    // row layout from shifting.
                    checkMarkView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                    val selectedSections = sources.filter { it.isSelected }
                    sourcesUpdated(selectedSections)
                }
            }
        }

        fun bind(item: SourceItem?) {
            this.item = item
            item?.let {
                val loader = ImageLoader.with(activity).load(item.image)
                // When the item has no image, the configured default magazine image is requested
                // with a gray placeholder.
                val imageRequest = if (item.image != null) loader.load(item.image) else loader.load(ConfigSettings.instance.DefaultMagazineImageURLString).placeholder(ColorRes.gray40)
                // Only non-magazine items are scaled with fit.
                if (item.isSelectable) {
                    imageRequest.fit()
                }

                imageRequest.into(imageView)

                titleView.text = item.title
                setTextOrHide(subtitleView, item.subtitle)
                checkMarkView.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * This is the default for shouldHide, so with no predicate supplied only cover stories are
     * filtered out.
     */
    private object NeverHideSection : (Section) -> Boolean {
        override fun invoke(p1: Section): Boolean = false
    }
}
