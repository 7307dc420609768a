/*
 * Turns an ordered list of configured home entries into a flat list of rows and binds each row to
 * a holder picked by its view type. updateContents walks the entries in order. A "subscriptionCta"
 * type adds a prompt row. A section id turns that feed section's videos into a header plus a
 * carousel. A group turns matching folder sections into a header plus grid rows. Source URLs
 * already placed in a carousel are remembered, so a later carousel leaves those videos out. Each
 * row's enum ordinal serves as the RecyclerView view type, and onCreateViewHolder maps it back to
 * the enum.
 */
package flipboard.tv

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.StringResources
import flipboard.model.ConfigSection
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.toVideoItem
import flipboard.service.ConfigSettings
import flipboard.service.Section
import flipboard.tv.HomeContentAdapter.Companion.ViewType.*
import flipboard.tv.TvHomeView.TvHomeListener

/**
 * Every holder this adapter creates gets eventHandler, so clicks on items, section links and the
 * subscription prompt all reach the same listener.
 */
class HomeContentAdapter(
        private val context: Context,
        private val eventHandler: TvHomeListener
) : RecyclerView.Adapter<HomeViewHolder>() {
    companion object {
        /**
         * getItemViewType and onCreateViewHolder both use the ordinal, so the int view type always
         * round-trips to the same constant.
         */
        enum class ViewType {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            SECTION_GRID_ROW,
            PUBLISHER_GRID_ROW,
            SECTION_ROW,
            MODULE_SUBSCRIPTION_CTA,
        }
    }

    /**
     * Rebuilt from scratch on each updateContents call; an index here is the adapter position.
     */
    private val items = mutableListOf<HomeItem>()

    override fun getItemCount() = items.size
    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.ordinal
    }

    /**
     * A null sectionsFolderContent makes every group entry add nothing. Feed entries whose section
     * is not in feedSections, or that have no usable videos, are also dropped without a row.
     */
    fun updateContents(contents: List<HomeContent>, feedSections: List<Section>, sectionsFolderContent: List<ConfigSection>?) {
        items.clear()
        // Shared across every carousel built in this call, so a video appears in at most one
        // carousel.
        val sectionIds = mutableSetOf<String>()
        // index is the position in contents, not in items. Only the entry at index 0 can get the
        // large carousel, and if that entry is a prompt or yields no videos, every carousel is
        // small.
        contents.forEachIndexed { index, flipboardTvHomeContent ->
            if (flipboardTvHomeContent.type == "subscriptionCta") {
                //subscription cta
                items.add(SubscriptionCtaItem())
            } else if (flipboardTvHomeContent.sectionId != null) {
                //video carousel from a feed section
                feedSections.firstOrNull { it.matchesRemoteId(flipboardTvHomeContent.sectionId) }?.let { section ->
                    val list = section.items.asSequence()
                            .filter { it.isVideo && !sectionIds.contains(it.sourceURL) && it.sourceDomain != "youtube.com" }
                            .mapNotNull { item -> item.toVideoItem(false) }
                            .take(ConfigSettings.instance.FlipboardTVMaxItemsToShow)
                            .toList()
                    // With no videos left, neither the header nor the carousel is added, so the
                    // header never appears without its row.
                    if (list.isNotEmpty()) {
                        sectionIds.addAll(list.map { it.sourceUrl })
                        // Used both as the header text and as the title of the link the header
                        // opens.
                        val displayTitle = section.displayTitle ?: context.getString(StringResources.placeholder_title)

                        val link = ValidSectionLink(
                                remoteId = section.remoteId,
                                title = displayTitle
                        )
                        this.items.add(GroupHeaderItem(displayTitle, link))
                        // For example, contents of [subscriptionCta, sectionA, sectionB] gives two
                        // small carousels, because sectionA sits at index 1.
                        val viewType: ViewType = if (index == 0) ITEM_CAROUSEL_LARGE else ITEM_CAROUSEL_SMALL
                        this.items.add(VideoListItem(list, section.remoteId, viewType))
                    }
                }
            } else if (flipboardTvHomeContent.group != null && sectionsFolderContent != null) {
                //grid item(s)
                val sectionsInSubheadGroup = sectionsFolderContent.filter { it.isInSubheadGroup(flipboardTvHomeContent.group) }
                // A group with no matching folder sections adds no header.
                if (sectionsInSubheadGroup.isNotEmpty()) {
                    // Only these two group names produce rows; any other group name adds nothing.
                    when (flipboardTvHomeContent.group) {
                        "" -> {
                            //categories group of section(s)
                            items.add(GroupHeaderItem(context.getString(StringResources.flipboard_tv_group_categories)))
                            // Three sections per row, so 7 sections give rows of 3, 3 and 1.
                            sectionsInSubheadGroup.chunked(3) {rowSections ->
                                val row = SectionGridItem(rowSections.map { section ->
                                    ValidSectionLink(
                                            remoteId = section.remoteid.toString(),
                                            title = section.title,
                                            image = section.brick?.imageURL?.let { ValidImage.create(url = it) }
                                    )
                                })
                                // Each grid row is a separate adapter item following the
                                // categories header.
                                items.add(row)
                            }
                        }
                        "Publishers" -> {
                            //publishers group of section(s)
                            items.add(GroupHeaderItem(context.getString(StringResources.flipboard_tv_group_publishers)))
                            // Four publishers per row, so 10 give rows of 4, 4 and 2; after
                            // mapNotNull a row can end up shorter, or even empty.
                            sectionsInSubheadGroup.chunked(4) { rowPublishers ->
                                val row = PublisherGridItem(
                                        rowPublishers.mapNotNull { section ->
                                            val id = section.remoteid as? String
                                            // Sections whose remote id is not a non-blank String
                                            // are dropped rather than linked.
                                            if (!id.isNullOrBlank()) {
                                                ValidSectionLink(
                                                        remoteId = id,
                                                        title = section.title ?: context.getString(StringResources.placeholder_title),
                                                        image = ValidImage.create(url = section.imageURL)
                                                )
                                            } else {
                                                // Returning null here removes this publisher from
                                                // its row.
                                                null
                                            }
                                        }
                                )
                                items.add(row)
                            }
                        }
                    }
                }
            }
        }
        // The whole list is replaced, so a full rebind is signalled instead of item ranges.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        // An int that is not a valid ordinal throws from the array lookup here.
        val type = ViewType.values()[viewType]
        return when (type) {
            // Headers, carousels and grids all get the same eventHandler given to the adapter.
            GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            ITEM_CAROUSEL_LARGE, ITEM_CAROUSEL_SMALL -> HomeCarouselViewHolder(parent, eventHandler, type)
            SECTION_GRID_ROW -> SectionGridRowHolder(parent, eventHandler)
            PUBLISHER_GRID_ROW -> PublisherGridViewHolder(parent, eventHandler)
            SECTION_ROW -> SectionRowHolder(parent, eventHandler)
            MODULE_SUBSCRIPTION_CTA -> SubscriptionCtaHolder(parent, eventHandler)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: HomeViewHolder, position: Int) {
        // The holder was created for this position's view type, so it is handed the matching row.
        holder.bind(items[position])
    }
}
