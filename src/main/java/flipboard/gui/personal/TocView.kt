/*
 * Shows the user's followed sections as a grid of tiles, with a search bar, a sort and filter
 * menu, drag-to-reorder and background refresh of the tiles in view. Data flows from the user's
 * section list through populateSections, which fills `sections`, then through applyFilters, which
 * builds `filteredSections` and diffs it into TocAdapter. The adapter reads `filteredSections`
 * directly, so that list must be updated before any notify call. The TocState model stores the
 * current filter, search text and sort order, and every applyFilters call both reads and writes
 * it. Scrolling slides the filter bar and starts refreshes of the sections near the screen.
 */
package flipboard.gui.personal

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.widget.RxTextView
import com.nispok.snackbar.Snackbar
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.gui.ActionPopupMenu
import flipboard.gui.FLChameleonImageView
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.GridSpacingDecoration2
import flipboard.gui.Restorable
import flipboard.gui.bindColor
import flipboard.gui.bindDimen
import flipboard.gui.drag.ItemTouchCallback
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.communities.SectionActionLogger
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.service.SectionsChangedEvent2
import flipboard.service.UserSession
import flipboard.service.isRefreshSuspended
import flipboard.service.MoveSectionTask
import app.util.ColorFilters.createColorFilter
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.ScreenUtil
import app.util.observeOnMain
import app.util.ColorFilters
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.FlipLogger
import flipboard.util.bindTo
import io.reactivex.Observable
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Builds its content view eagerly in init and hands it out through getView. refreshType is passed
 * unchanged to SectionRefresher.refresh.
 */
class TocView
constructor(private val activity: BaseActivity,
            private val model: TocState,
            withHeader: Boolean,
            private val onSectionSelected: ((Section) -> Unit)? = null,
            onBackClick: (() -> Unit)? = null,
            icon: Drawable? = null,
            showRefresh: Boolean = true,
            private val onOverflowClick: ((View) -> Unit)? = null,
            showFilterButton: Boolean = true,
            private val showRearrangeHint: Boolean = false,
            private val allowReorder: Boolean = true,
            private val onEditModeChanged: ((Boolean) -> Unit)? = null,
            private val allowUnfollow: Boolean = false,
            private val hasHeader: Boolean = false,
            private val sectionFilter: (Section) -> Boolean = { true },
            private val refreshType: Int = 3,
            private val showTileMenu: Boolean = true,
            private val navFrom: String = "toc") : Restorable {

    // The same height is used for the top spacing of the grid and as the furthest the filter bar
    // may slide up.
    private val filterBarHeight by activity.bindDimen(R.dimen.toc_filter_bar_height)
    private val grayColor by activity.bindColor(R.color.gray_medium)
    private val brandColor by activity.bindColor(R.color.brand_red)

    // Integer division gives the number of whole minimum-width tiles that fit. For example, a 1080
    // px screen with a 300 px minimum tile width gives 3 columns.
    private val columnCount = activity.resources.displayMetrics.widthPixels / activity.resources.getDimensionPixelSize(R.dimen.tile_min_width)

    @SuppressLint("InflateParams")
    private val contentView = LayoutInflater.from(activity).inflate(if (withHeader) R.layout.toc_with_header else R.layout.toc, null)
    private val filterBarContainer = contentView.findViewById<View>(R.id.toc_filter_bar_container)
    private val searchBar = contentView.findViewById<EditText>(R.id.toc_search_bar)
    private val filterButton = contentView.findViewById<FLChameleonImageView>(R.id.toc_filter_button)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.toc_recyclerview)
    private val frameLayout = contentView.findViewById<FrameLayout>(R.id.toc_frame_layout)
    private val adapter = TocAdapter()
    private val layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)
    // Holds the user's sections after the cover and sectionFilter steps, in the user's own order.
    // This is the list the filter, search and sort steps start from.
    private val sections = ArrayList<Section>()
    // Holds exactly what the adapter shows, in display order, so adapter positions index into it.
    private val filteredSections = ArrayList<Section>()
    // Stays between -filterBarHeight and 0, and is applied as the filter bar's translationY.
    private var scrollOffset = 0.0f
    private val logger = FlipLogger.getOrCreate("toc")

    init {
        if (withHeader) {
            val backButton = contentView.findViewById<View>(R.id.toc_back_button)
            if (onBackClick != null) {
                backButton.visibility = View.VISIBLE
                backButton.setOnClickListener(ActionClickListener(onBackClick))
            } else {
                backButton.visibility = View.GONE
            }

            if (icon != null) {
                // The drawable's bounds are set by hand because setCompoundDrawablesRelative draws
                // a drawable at its existing bounds.
                val tintedIcon = ColorFilters.tint(icon, activity.getColorCompat(R.color.true_black))
                val iconSize = activity.resources.getDimensionPixelSize(R.dimen.toc_title_icon_size)
                tintedIcon.setBounds(0, 0, iconSize, iconSize)
                contentView.findViewById<TextView>(R.id.toc_header_title).setCompoundDrawablesRelative(null, null, tintedIcon, null)
            }

            val refreshButton = contentView.findViewById<View>(R.id.toc_refresh_button)
            if (showRefresh) {
                refreshButton.setOnClickListener {
                    refreshSections()
                }
            } else {
                refreshButton.visibility = View.GONE
            }

            if (onOverflowClick != null) {
                val overflowButton = contentView.findViewById<View>(R.id.toc_overflow_button)
                overflowButton.visibility = View.VISIBLE
                overflowButton.setOnClickListener { view -> onOverflowClick.invoke(view) }
            }
        }

        // The search icon also needs explicit bounds, because setCompoundDrawables does not size
        // the drawable.
        val searchIcon = activity.getDrawableCompat(R.drawable.search)!!
        searchIcon.setColorFilter(createColorFilter(activity, R.color.gray_medium))
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)
        // Debounce keeps only the last text after a 500 ms pause, so a burst of typing gives one
        // applyFilters call. observeOnMain is needed because debounce emits off the main thread
        // and applyFilters touches views.
        RxTextView.textChanges(searchBar)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext { query ->
                    applyFilters(model.getFilter(), query, model.getSortOrder(), scrollToTop = true)
                }
                .subscribe()

        // Returning false leaves normal EditText touch handling (cursor, selection) in place. The
        // listener only makes sure a tap gives the field focus.
        searchBar.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                searchBar.requestFocus()
            }
            false
        }

        // Each sort or filter action changes one setting and keeps the other settings and the
        // search text from the model. The enabled flag is true for the option that matches the
        // current state.
        if (showFilterButton) {
            filterButton.setOnClickListener {
                val popupMenu = ActionSheet.create(activity)
                popupMenu.addResourceAction(R.string.sort_toc_tiles_by_my_order,
                        enabled = model.getSortOrder() == TocSortOrder.USER_DEFINED)
                { applyFilters(model.getFilter(), model.getSearchText(), TocSortOrder.USER_DEFINED, scrollToTop = true) }
                popupMenu.addResourceAction(R.string.sort_toc_tiles_alphabetical,
                        enabled = model.getSortOrder() == TocSortOrder.ALPHABETICAL)
                { applyFilters(model.getFilter(), model.getSearchText(), TocSortOrder.ALPHABETICAL, scrollToTop = true) }
                popupMenu.addDivider()

                popupMenu.addResourceAction(R.string.all_tiles, enabled = model.getFilter() == TocFilter.ALL)
                { applyFilters(TocFilter.ALL, model.getSearchText(), model.getSortOrder(), scrollToTop = true) }
                popupMenu.addResourceAction(R.string.sort_toc_tiles_by_just_people, enabled = model.getFilter() == TocFilter.PROFILES)
                { applyFilters(TocFilter.PROFILES, model.getSearchText(), model.getSortOrder(), scrollToTop = true) }
                popupMenu.addResourceAction(R.string.sort_toc_tiles_by_just_magazines, enabled = model.getFilter() == TocFilter.MAGAZINES)
                { applyFilters(TocFilter.MAGAZINES, model.getSearchText(), model.getSortOrder(), scrollToTop = true) }
                popupMenu.addResourceAction(R.string.sort_toc_tiles_by_social_sources, enabled = model.getFilter() == TocFilter.SOCIAL_SOURCES)
                { applyFilters(TocFilter.SOCIAL_SOURCES, model.getSearchText(), model.getSortOrder(), scrollToTop = true) }
                popupMenu.show()
            }
        } else {
            filterButton.visibility = View.GONE
        }

        recyclerView.layoutManager = layoutManager
        // Two decorations are added. The first is given filterBarHeight so the grid leaves room
        // for the overlaid filter bar.
        recyclerView.addItemDecoration(GridSpacingDecoration(columnCount, filterBarHeight))
        recyclerView.addItemDecoration(GridSpacingDecoration2(activity, columnCount))

        // The adapter doubles as the drag listener. allowReorder is passed through so the callback
        // can decide whether moves are allowed.
        val snapHelper = ItemTouchCallback(adapter, layoutManager, allowReorder)
        ItemTouchHelper(snapHelper).attachToRecyclerView(recyclerView)

        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var lastState = 0
            // Refreshes run only when scrolling stops, so tiles that fly past are not fetched. The
            // keyboard is hidden once per gesture, on the change from idle to moving.
            override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshVisibleSections(assumeStale = false)
                }
                if (lastState == RecyclerView.SCROLL_STATE_IDLE && state != RecyclerView.SCROLL_STATE_IDLE) {
                    ScreenUtil.hideKeyboard(activity)
                }
                lastState = state
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports a (0, 0) scroll after a layout pass with no scrolling, so
                // this catches new visible tiles after data changes.
                if (dx == 0 && dy == 0) {
                    refreshVisibleSections(assumeStale = false)
                }
                // The filter bar slides up with the list, at most by its own height
                scrollOffset = (scrollOffset - dy).coerceIn(-filterBarHeight.toFloat(), 0.0f)
                // Example with a 120 px bar: an offset of 0 and dy 50 gives -50. A further dy of
                // 100 would give -150, clamped to -120. Then dy -30 gives -90.
                filterBarContainer.translationY = scrollOffset
            }
        })

        // The first fill uses the user's current sections, so the grid has content before any
        // change event arrives.
        populateSections(FlipboardManager.instance.user.sections, false)

        contentView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                // Only section-change events pass. The 300 ms debounce merges bursts of changes
                // into one repopulate. Each attach creates a new subscription tied to the view
                // through bindTo.
                UserSession.events.events().filter { it is SectionsChangedEvent2 }.bindTo(view)
                        .debounce(300, TimeUnit.MILLISECONDS)
                        .observeOnMain()
                        .doOnNext {
                            // The cast is needed because filter on the event stream does not
                            // narrow its element type.
                            it as SectionsChangedEvent2
                            // contentsChanged becomes ignoreContents, which forces every surviving
                            // tile to rebind.
                            populateSections(it.target.sections, it.contentsChanged)
                            refreshVisibleSections(assumeStale = false)
                        }
                        .subscribe()
            }

            override fun onViewDetachedFromWindow(view: View) = Unit
        })
    }

    override fun getView(): View = contentView

    // Setting every lastUpdateTime to 0 makes the ten-minute age check treat all sections as old.
    // Only those near the screen are then refreshed.
    fun refreshSections() {
        FlipboardManager.instance.getAllSections().forEach {
            it.lastUpdateTime = 0L
        }
        refreshVisibleSections(assumeStale = true)
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    // Logs the TOC enter event using the navFrom given here, which is not the constructor's
    // navFrom. The bundle is not read.
    override fun restoreState(bundle: Bundle?, navFrom: String?) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).apply {
            set(UsageEvent.CommonEventData.type, "all")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }

        // Shows the rearrange hint once, one second after entry. The preference flag is written
        // when the snackbar is shown, so later visits skip it.
        if (showRearrangeHint && !AppPrefs.prefs.getBoolean("has_show_rearrange_hint", false)) {
            Observable.timer(1, TimeUnit.SECONDS)
                    .observeOnMain()
                    .doOnNext {
                        val builder = Snackbar.with(activity)
                        builder.text(R.string.toc_rearrange_hint)
                        builder.duration(6000L)
                        builder.swipeToDismiss(true)
                        builder.show(frameLayout)
                        val prefs = AppPrefs.prefs.edit()
                        prefs.putBoolean("has_show_rearrange_hint", true)
                        prefs.apply()
                    }
                    .bindTo(frameLayout)
                    .subscribe()
        }
    }

    private fun populateSections(list: List<Section>, ignoreContents: Boolean) {
        // Works on a copy so removing the cover entry does not change the caller's list.
        val filteredList = ArrayList(list)
        val firstSection = filteredList.firstOrNull()
        // Without a header the leading cover section is not shown as a tile
        if (!hasHeader && (firstSection != null) && (firstSection.isCoverStories)) {
            filteredList.removeAt(0)
        }
        sections.clear()
        // The cover section is dropped before sectionFilter runs, so the filter never sees it.
        sections.addAll(filteredList.filter(sectionFilter))
        // scrollToTop is false so that background updates keep the user's scroll position.
        applyFilters(model.getFilter(), model.getSearchText(), model.getSortOrder(), false, ignoreContents)
    }

    // The old list is copied before `filteredSections` is cleared, because DiffUtil needs both
    // versions. The list counts as unfiltered only with the ALL filter, blank search text and user
    // order. In that case `sections` is copied as it is.
    private fun applyFilters(newFilter: TocFilter, newSearch: CharSequence, newSort: TocSortOrder, scrollToTop: Boolean, ignoreContents: Boolean = false) {
        val oldList = ArrayList(filteredSections)
        filteredSections.clear()

        val noFilter = newFilter == TocFilter.ALL
        val isSearch = newSearch.isNotBlank()
        val canSort = newSort == TocSortOrder.USER_DEFINED
        val unfiltered = noFilter && !isSearch && canSort
        if (unfiltered) {
            filteredSections.addAll(sections)
        } else {
            // The steps run in a fixed order: category filter, then title search, then sorting.
            // For example, MAGAZINES with the search text "art" keeps only flipboard, non-profile
            // sections whose titles match.
            var sequence = sections.asSequence()
            if (!noFilter) {
                sequence = sequence.filter { newFilter == classifySection(it) }
            }
            if (isSearch) {
                sequence = sequence.filter(TitleContainsFilter(newSearch))
            }
            val sorted = if (newSort == TocSortOrder.ALPHABETICAL) sequence.sortedWith(TitleComparator()) else sequence
            filteredSections.addAll(sorted)
        }
        // Items are matched by remoteId, and the updates go to the adapter after
        // `filteredSections` already holds the new list.
        DiffUtil.calculateDiff(SectionsDiffCallback(oldList, filteredSections, ignoreContents)).dispatchUpdatesTo(adapter)

        // Jumping to the top also resets the slid filter bar, so that the bar and the list stay in
        // sync.
        if (scrollToTop) {
            recyclerView.scrollToPosition(0)
            scrollOffset = 0.0f
            filterBarContainer.translationY = 0.0f
        }

        model.setUnfiltered(unfiltered)
        model.setFilter(newFilter)
        model.setSearchText(newSearch)
        model.setSortOrder(newSort)
        // The button shows brand colour whenever a filter or the alphabetical sort is active.
        // Search text alone leaves it gray.
        filterButton.setDefaultColor(if (noFilter && canSort) grayColor else brandColor)
    }

    // Any service other than "flipboard" counts as social. Flipboard sections are split into
    // profiles and magazines.
    private fun classifySection(section: Section): TocFilter {
        return if (section.service != "flipboard") {
            TocFilter.SOCIAL_SOURCES
        } else if (section.isProfile) {
            TocFilter.PROFILES
        } else {
            TocFilter.MAGAZINES
        }
    }

    // Refreshes the visible range plus two tiles on each side, clamped to the list. For example,
    // visible 4..9 in a 10-item list gives 2..9. For an empty list, endIndex is -1, which is below
    // startIndex, so nothing runs.
    private fun refreshVisibleSections(assumeStale: Boolean) {
        if (!FlipboardManager.instance.user.isRefreshSuspended()) {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            val visible = last - first + 1
            logger.debug("Visible indices: [$first, $last] | total: $visible")
            if (visible == 0) {
                return
            }
            // A snapshot guards the loop against `filteredSections` changing while it iterates.
            val currentList = ArrayList(filteredSections)
            val startIndex = Math.max(first - 2, 0)
            val endIndex = Math.min(last + 2, currentList.size - 1)
            logger.debug("Attempting to refresh sections at indices: $startIndex -> $endIndex")
            if (endIndex >= startIndex) {
                val stale = ArrayMap<Int, Section>(endIndex - startIndex + 1)
                val now = System.currentTimeMillis()
                for (i in startIndex..endIndex) {
                    val section = currentList[i]
                    val diff = now - section.lastUpdateTime
                    // Sections updated within the last ten minutes are skipped unless flagged
                    if (diff > 10 * 60 * 1000L || section.needsUpdate()) {
                        logger.debug("Refreshing $i : ${section.title}")
                        stale[i] = section
                    } else {
                        logger.debug("Skipping $i : ${section.title} (updated ${diff / 1000f} seconds ago)")
                    }
                }
                if (!stale.isEmpty()) {
                    val sections: Collection<Section> = stale.values
                    // assumeStale is passed inverted as the second argument, so a manual refresh
                    // sends false.
                    SectionRefresher.refresh(sections.toList(), !assumeStale, refreshType)
                }
            }
        }
    }

    // Does nothing. Refreshing happens through refreshSections and the scroll listener.
    override fun refresh() = Unit

    // Two entries are the same item when their remoteId values are equal. Two null ids also count
    // as equal. When ignoreContents is true, every kept item is reported as changed and gets
    // rebound.
    private class SectionsDiffCallback(private val oldList: List<Section>,
                                       private val newList: List<Section>,
                                       private val ignoreContents: Boolean) : DiffUtil.Callback() {

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList.getOrNull(oldItemPosition)?.remoteId == newList.getOrNull(newItemPosition)?.remoteId
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return !ignoreContents && areItemsTheSame(oldItemPosition, newItemPosition)
        }
    }

    // Reads `filteredSections` directly and receives drag callbacks from ItemTouchCallback.
    private inner class TocAdapter : RecyclerView.Adapter<TocAdapter.TileViewHolder>(), ItemTouchCallback.DragListener {
        override fun getItemCount(): Int {
            return filteredSections.size
        }

        /**
         * Moves the entry at the same indices in both lists. The two lists stay in step only while
         * `filteredSections` mirrors `sections`.
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val byPos = draggedViewHolder.adapterPosition
            val toPos = hoverOverViewHolder.adapterPosition
            sections.add(toPos, sections.removeAt(byPos))
            filteredSections.add(toPos, filteredSections.removeAt(byPos))
            notifyItemMoved(byPos, toPos)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
            return TileViewHolder(parent)
        }

        override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
            holder.bind(position)
        }

        /**
         * Saves the drop to the user's section list. Without a header, the cover section was
         * removed from the grid but is still first in the user's list. So positions are shifted by
         * one: dragging tile 0 to tile 2 moves list entries 1 to 3.
         */
        override fun onItemDropped(fromPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, toPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            if (fromPosition != toPosition) {
                val oldAdapterPosition = if (hasHeader) {
                    fromPosition
                } else {
                    fromPosition + 1
                }
                val newAdapterPosition = if (hasHeader) {
                    toPosition
                } else {
                    toPosition + 1
                }
                MoveSectionTask(FlipboardManager.instance.user, oldAdapterPosition, newAdapterPosition).run()
            }
        }

        /**
         * With a header, the tile at position 0 cannot be dragged.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return model.canReorder() && (!hasHeader || viewHolder.adapterPosition > 0)
        }

        override fun onDragStateChanged(state: Int) {
            // Any state other than 0 (idle) counts as being in edit mode.
            onEditModeChanged?.invoke(state != 0)
        }


        inner class TileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TocGridTile(parent.context)) {
            /**
             * Placeholder colours repeat every four tiles. For example, position 5 uses the second
             * colour.
             */
            private val placeholderIds = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2, R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)
            val tile = itemView as TocGridTile
            private val optionsButton = tile.findViewById<View>(R.id.toc_grid_tile_options)

            init {
                // Reads tile.section at click time, so the click follows the most recent bind of
                // this recycled holder.
                tile.setOnClickListener { _ ->
                    tile.section?.let {
                        val callback = onSectionSelected
                        if (callback != null) {
                            callback(it)
                        } else {
                            SectionLauncher.of(it).launch(activity, navFrom)
                        }
                    }
                }
            }

            fun bind(position: Int) {
                // The image is cleared first because holders are reused and the old picture would
                // show until the new one loads.
                tile.imageView.clear()
                tile.placeholderResId = placeholderIds[position % placeholderIds.size]

                val section = filteredSections[position]
                tile.section = section
                // The listener is set again on every bind so that it captures this position's
                // section.
                optionsButton.setOnClickListener { view ->
                    showTileMenu(section, view)
                }
                // The cover-stories tile has no options button.
                optionsButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
            }

            fun showTileMenu(section: Section, anchor: View) {
                val actionSheet = ActionPopupMenu(activity, anchor)
                // Move to top is offered only for tiles not already first among the movable ones.
                // That means position 2 or more with a header, and 1 or more without.
                val addTopShown = allowReorder && adapterPosition >= if (hasHeader) 2 else 1
                if (model.canReorder() && addTopShown) {
                    actionSheet.addItem(R.string.action_sheet_move_to_top) {
                        // Uses the same one-place shift as onItemDropped. Without a header, tile 3
                        // becomes user-list entry 4, which is moved to entry 1.
                        val newPos = if (hasHeader) adapterPosition else adapterPosition + 1
                        MoveSectionTask(FlipboardManager.instance.user, newPos, 1).run()
                    }
                }

                if (showTileMenu) {
                    SectionActionLogger.addSectionActions(actionSheet, activity, section, UsageEvent.MethodEventData.overflow_menu, "toc", false)
                }

                // Unfollow is enabled when allowUnfollow is set or enough sections remain. Without
                // a header, `sections` must hold at least 2. With a header, it must hold at least
                // 3.
                actionSheet.addItem(R.string.unfollow_button, allowUnfollow || sections.size > if (hasHeader) 2 else 1, UnfollowDialog(activity, navFrom, section))
                actionSheet.show()
            }
        }
    }

    // Stores the filter, search and sort state that outlives a single applyFilters call.
    // canReorder decides whether dragging and move-to-top are available.
    interface TocState {
        fun setFilter(newFilter: TocFilter)
        fun setSortOrder(newSort: TocSortOrder)
        fun setSearchText(newSearch: CharSequence)
        fun setUnfiltered(unfiltered: Boolean)
        fun getFilter(): TocFilter
        fun getSearchText(): CharSequence
        fun getSortOrder(): TocSortOrder
        fun canReorder(): Boolean
    }

    // The values besides ALL match the three categories returned by classifySection.
    enum class TocFilter {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }

    // USER_DEFINED keeps the list order from `sections`. ALPHABETICAL sorts by title.
    enum class TocSortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    companion object
}
