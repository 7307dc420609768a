/*
 * Splits a section's feed items into pages (Groups), each laid out with a SectionPageTemplate
 * chosen by score, plus helpers that wrap a single item, ad or follow-discovery entry in a
 * one-item page. buildGroups walks a franchise's children and calls buildGroup once per page until
 * every child is used. buildGroup picks the template. For unnumbered sections it calls
 * pickTemplateGroup, which scores each allowed template, subtracts penalties for types repeated on
 * recent pages and adds the score of the best next page. The pagebox list passed in is shared
 * state: a pagebox placed on a page is removed from it, so it appears only once.
 */
package flipboard.gui.section

import android.content.res.Configuration
import app.util.ScreenUtil
import app.resources.BoolRes
import app.resources.DimenRes
import flipboard.activities.FLPreferenceFragment
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager2
import flipboard.service.FeedItemFactory
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter
import flipboard.util.FlipLogger
import kotlin.math.ceil
import kotlin.math.min

/**
 * Builds [Group]s for a section
 */
object GroupLayoutPlanner {

    /**
     * Returns the template fixed when this object is first initialised: a numbered tablet template
     * on tablets, otherwise the single-item default.
     */
    fun getSectionTemplate(): SectionPageTemplate {
        return sectionTemplate
    }

    /**
     * The getter builds a new Group on every read, so two reads never return the same instance.
     */
    val loadingGroup: Group
        get() = Group(Group.PageType.LOADING)

    val noContentGroup: Group
        get() = Group(Group.PageType.NO_CONTENT)

    /**
     * Compute the groups for a given franchise item.
     */
    @JvmStatic
    fun buildGroups(section: Section, franchiseItem: FeedItem,
                    precedingGroups: List<Group>, displayWidth: Int,
                    displayHeight: Int): List<Group> {
        val groups = ArrayList<Group>()
        val franchiseItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        if (franchiseItem.items != null) {
            // Hidden items are dropped here, but the parentGroup assignment below still runs for
            // every child, hidden or not.
            for (item in franchiseItem.items!!) {
                if (!section.isItemHidden(item)) {
                    if ("likes" == franchiseItem.groupType && item.isActivityItem()
                        && section.isFlipboardProfile
                        && section.isOwnUserId(item.userid)
                    ) {
                        /*
                         * collapsed liked list, which is owned by self,
                         * replace activity item with actual liked item for display
                         */
                        val likedItem = FeedItemFactory.likedItemFromActivity(item)
                        franchiseItems.add(likedItem ?: item)
                    } else {
                        franchiseItems.add(item)
                    }
                }
                item.parentGroup = franchiseItem
            }
        }

        /*
      Keep track of how many pages are in this franchise so we can do position for all of them after we finish making them
     */
        var positionInFranchiseIterator = 0
        // Each pass builds one page and removes the items it used, so the loop ends once a pass
        // has used up the last remaining items.
        while (franchiseItems.isNotEmpty()) {
            var group: Group? = null
            val usedItems: List<FeedItem>

            // The three-up cover is used only when the render hints ask for it and at least as
            // many items remain as the template holds.
            val shouldUseThreeUp = if (franchiseItem.groupRenderHints != null) {
                "threeUpCover" == franchiseItem.groupRenderHints?.preferredLayoutStyle && franchiseItems.size >= PageTemplates.threeUpCover.getNumberOfItems()
            } else {
                false
            }

            val shouldUseFourUp = if (franchiseItem.groupRenderHints != null) {
                "fourUpGrid" == franchiseItem.groupRenderHints?.preferredLayoutStyle && franchiseItems.size >= PageTemplates.fourUpGrid.getNumberOfItems()
            } else {
                false
            }

            if (shouldUseThreeUp) {
                val allowedTemplates = PageTemplates.threeUpCover
                // All remaining items are handed to this one group and all are marked used, so
                // this page ends the loop.
                group = Group(section, allowedTemplates, franchiseItems, null, true, displayWidth, displayHeight, true)
                usedItems = ArrayList(franchiseItems)
            } else if (shouldUseFourUp) {
                group = Group(section, PageTemplates.fourUpGrid, franchiseItems, null, true, displayWidth, displayHeight, true)
                usedItems = ArrayList(franchiseItems)
            } else {
                // Each franchise page is built as a first group in its list. buildGroup subtracts
                // the action-bar height from displayHeight, which the three-up and four-up
                // branches above do not do.
                val pair = buildGroup(section, franchiseItems, precedingGroups, mutableListOf(), displayWidth, displayHeight, true)
                group = pair.first
                usedItems = pair.second
            }

            // If no group could be made, the items are left out.
            if (group != null) {

                // Set the position in the franchise for this group.
                val franchiseMeta = FranchiseMeta(franchiseItem)
                franchiseMeta.title = franchiseItem.title
                val link = franchiseItem.detailSectionLink
                if (link != null) {
                    franchiseMeta.franchiseAuthorUserId = link.remoteid
                    franchiseMeta.franchiseAuthorDisplayName = link.title
                }
                // Positions are zero-based and count only pages that were actually created.
                franchiseMeta.positionInFranchise = positionInFranchiseIterator
                positionInFranchiseIterator++

                group.franchiseMeta = franchiseMeta

                // Null when the franchise item has no ad holder or the ad has no verification
                // scripts.
                group.openMeasurementVerification = franchiseItem.getAdHolder()?.ad?.vendor_verification_scripts

                groups.add(group)
            }

            // Removes by equality, so any remaining item equal to a used one also leaves the
            // queue.
            franchiseItems.removeAll(usedItems)
        }

        // Set the total number of pages for all of the franchised items
        for (g in groups) {
            // Set after the loop because the page count is only known once every page exists; for
            // three pages each gets 3.
            g.franchiseMeta?.totalNumberOfPagesInFranchise = groups.size
        }

        return groups
    }

    /**
     * Build exactly one group. As part of this we pick the next best template based on section meta data,
     * the available pagebox modules and what numbered items have yet been taken care of.
     *
     * @return pair of (the group we built, list of items used in building the group)
     */
    @JvmStatic
    fun buildGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>,
                   pageboxes: MutableList<SidebarGroup>, displayWidth: Int,
                   displayHeight: Int, isFirstGroupInList: Boolean): Pair<Group?, List<FeedItem>> {
        // Empty input returns (null, empty list), so callers must handle a null group.
        if (items.isEmpty()) {
            if (items.isNotEmpty()) {
                CrashReporter.recordNonFatal(
                    IllegalStateException("Brand safety checks caused potential section loading issue"),
                    "There are " + items.size + " non-brand safe items. Section EOF: " + section.isStandalone + ". There are " + precedingGroups.size + " pages."
                )
            }
            return Pair(null, emptyList())
        }

        var group: Group? = null
        var builtGroup: Group

        // Templates are scored against the height left below the action bar.
        val height = displayHeight - actionBarHeight
        val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        /*
         * Convert a list of items to a list of items without any "type list".  Those are replaced
         * with their respective referredByItems.
         */
        val flattenListItems: (Group) -> List<FeedItem> = { pageGroup ->
            val flatItems = ArrayList<FeedItem>()
            val groupItems = pageGroup.items
            for (item in groupItems) {
                // A "list" item contributes its referredByItems instead of itself; if those are
                // null it contributes nothing.
                if (item.isType("list")) {
                    flatItems.addAll(item.referredByItems ?: continue)
                } else {
                    flatItems.add(item)
                }
            }
            flatItems
        }

        // Support template overrides
        val forcedTemplate = FLPreferenceFragment.forcedTemplate
        // A template forced in preferences wins whenever enough items remain for it, and no
        // display number is assigned to the page.
        if (forcedTemplate != null && forcedTemplate.getNumberOfItems() <= items.size) {
            builtGroup = Group(section, forcedTemplate, items, null, portrait, displayWidth, height, isFirstGroupInList)
            return Pair(builtGroup, flattenListItems(builtGroup))
        }

        // Numbered sections always use the numbered section template and never go through scoring.
        if (section.meta.numbered) {
            group = Group(section, sectionTemplate, items, null, portrait, displayWidth, height, isFirstGroupInList)
        } else {
            val item = items[0]
            // An album or section cover always gets a page of its own on the single-item template.
            if (item.isAlbum || item.isSectionCover) {
                group = Group(section, defaultTemplate, item, Group.PageType.REGULAR)
            }
            // otherwise pick the best template for the current group.
            if (group == null) {
                // lookAhead 1 scores each candidate together with the best page that could follow
                // it.
                group = pickTemplateGroup(section, items, precedingGroups, pageboxes, displayWidth, height, portrait, 1, isFirstGroupInList)
            }
        }

        // Update the first item display number
        if (group != null) {
            var itemCount = 0
            // Walks back to the nearest earlier page that has a display number and continues from
            // its last item. Example: a page starting at 5 with 3 items gives itemCount 7, so this
            // page starts at 8. With no numbered page before it, numbering starts at 1.
            for (idx in precedingGroups.size - 1 downTo 0) {
                if (itemCount != 0) {
                    break
                }
                val previousGroup = precedingGroups[idx]
                if (previousGroup.firstItemDisplayNumber > 0) {
                    itemCount = (if (previousGroup.items.size > 0) previousGroup.items.size - 1 else 0) + previousGroup.firstItemDisplayNumber
                }
            }
            group.firstItemDisplayNumber = itemCount + 1
        }

        // If no template worked, create a last resort template-group
        if (group == null) {
            // Fallback: the first item alone on the default template, which keeps at least one
            // item in use.
            group = Group(section, defaultTemplate, items.first(), Group.PageType.REGULAR)
        }

        builtGroup = group
        val array = flattenListItems(builtGroup)
        // Recomputes each item's score only to log it; the result is not used.
        if (debugLog.isEnabled) {
            val density = ScreenUtil.getDensity()
            val scaledDensity = ScreenUtil.getScaledDensity()
            val areas = builtGroup.template.getAreas(portrait)
            debugLog.debug { "template: " + builtGroup.template.getName() + " - " + builtGroup.template.getDescription() }
            for (i in 0 until builtGroup.items.size) {
                val item = builtGroup.items[i]
                val log = StringBuilder()
                val s = Group.calculateScore(displayWidth, height, areas[i], section, item, portrait, log)
                debugLog.debug { "item score: " + item.hashCode() + ", " + s + ", " + item.type + ", " + item.id + ", " + item.title + ", " + log }
            }
            debugLog.debug { "group score: " + builtGroup.score }
        }
        return Pair(builtGroup, array)
    }

    /**
     * Pick one of the templates, giving the new group the best score. Favors variation.
     *
     * @param lookAhead number of pages to look ahead
     *
     * @see .buildGroup
     */
    private fun pickTemplateGroup(section: Section, items: List<FeedItem>, previousGroups: List<Group>,
                                  pageboxes: MutableList<SidebarGroup>, displayWidth: Int,
                                  displayHeight: Int, portrait: Boolean, lookAhead: Int, isFirstGroupInList: Boolean): Group? {
        // On the first page only first-page templates are candidates; pageNumber is the zero-based
        // index of the page being built.
        val availableTemplates = findAllowedTemplates(section, previousGroups)
        val pageNumber = previousGroups.size

        // find the module that can fit into this page
        var isEduModule = false
        var maybePagebox: SidebarGroup? = null
        val pageboxIterator = pageboxes.iterator()
        // Takes the first inline pagebox whose pageIndex has been reached. A pagebox with no items
        // is skipped unless it is an edu module.
        while (maybePagebox == null && pageboxIterator.hasNext()) {
            val pagebox = pageboxIterator.next()
            val pageboxHints = pagebox.pageboxHints
            if (pageboxHints != null && pageboxHints.pageIndex <= pageNumber && pagebox.showInline) {
                isEduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(pageboxHints.type)
                if (!pagebox.hasItems() && !isEduModule) {
                    continue
                }
                maybePagebox = pagebox
            }
        }

        var bestGroup: Group? = null

        // If we have an EDU page to fill, skip normal choosing logic and do it
        if (maybePagebox != null && isEduModule) {
            // An edu module fills the whole page, so no template is scored.
            bestGroup = Group(section, maybePagebox)
        } else {
            val penaltyForRepeatedTemplates: IntArray
            if (FlipboardManager.instance.isTablet()) {
                // Entry k-1 is the penalty for sharing a type with the page k back. Only size-1
                // entries are reached, because the loop below stops when index equals the array
                // size.
                penaltyForRepeatedTemplates = intArrayOf(500, 100, 120, 400, 10)
            } else {
                penaltyForRepeatedTemplates = intArrayOf(50, 15, 5, 5)
            }

            for (template in availableTemplates) {
                // A template that needs more items than remain cannot be filled.
                if (template.getNumberOfItems() > items.size) {
                    debugLog.debug { "Can't try " + template.getName() + ", not enough items" }
                    continue
                }

                val maxFrequency = template.getMaxFrequency()
                if (maxFrequency > 0) {
                    // For maxFrequency 0.25 with 10 previous pages: number = min(4, 9) = 4, start
                    // = 6, and pages 9, 8 and 7 are checked. With 0 or 1 previous pages the range
                    // is empty.
                    val number = min(ceil((1f / maxFrequency).toDouble()).toInt(), previousGroups.size - 1)
                    val start = previousGroups.size - number
                    val recentGroups = (previousGroups.size - 1 downTo start + 1).map { previousGroups[it] }
                    if (recentGroups.any { x -> x.template === template }) {
                        debugLog.debug { "Can't try " + template.getName() + ", it was excluded because it was overused" }
                        continue
                    }
                }

                val group = Group(section, template, items, maybePagebox, portrait, displayWidth, displayHeight, isFirstGroupInList)

                debugLog.debug { "Trying " + template.getName() + " with " + items.size + " items left. Initial score is " + group.score }

                // penalize template types that were used on the most recent pages
                var x = previousGroups.size
                // index is 1 for the latest page. Phone example: a two-type template sharing one
                // type with the latest page loses 50/2 = 25; one sharing a type two pages back
                // loses 15/2 = 7.
                while (--x >= 0) {
                    val pastGroup = previousGroups[x]
                    val index = previousGroups.size - x

                    if (index == penaltyForRepeatedTemplates.size) {
                        break
                    }

                    for (type in template.getTypes()) {
                        for (usedType in pastGroup.template.getTypes()) {
                            if (type == usedType) {
                                val penalty = penaltyForRepeatedTemplates[index - 1] / template.getTypes().size
                                group.score = group.score - penalty
                            }
                        }
                    }
                }

                // look ahead
                if (lookAhead > 0) {
                    debugLog.debug { "Score for " + template.getName() + " without looking ahead: " + group.score }

                    // Simulates the next page by removing this candidate's items and pagebox from
                    // copies, so the caller's lists are not changed by the recursive call.
                    val nextItems = ArrayList(items)
                    nextItems.removeAll(group.items)

                    val nextPageGroups = ArrayList<Group>(previousGroups.size + 1)
                    nextPageGroups.addAll(previousGroups)
                    nextPageGroups.add(group)

                    val nextEmbeds = ArrayList(pageboxes)
                    val pagebox = group.pagebox
                    pagebox?.let { nextEmbeds.remove(it) }

                    debugLog.debug { "Looking ahead $lookAhead pages" }
                    val lookAheadGroup = pickTemplateGroup(section, nextItems, nextPageGroups,
                        nextEmbeds, displayWidth, displayHeight, portrait, lookAhead - 1,
                        isFirstGroupInList)
                    if (lookAheadGroup != null) {
                        group.score = group.score + lookAheadGroup.score
                        debugLog.debug { "Score for " + template.getName() + " after looking ahead: " + group.score }
                    } else {
                        debugLog.debug { "Nothing to look ahead to for " + template.getName() }
                    }
                }

                // Only a strictly higher score replaces the best, so on a tie the earlier template
                // in list order is kept.
                if (bestGroup == null || bestGroup.score < group.score) {
                    bestGroup = group
                }
            }
        }

        // remove pagebox so it does not get added more than once
        if (maybePagebox != null) {
            // The selected pagebox is consumed even if no template produced a group.
            pageboxes.remove(maybePagebox)
        }

        return bestGroup
    }

    /**
     * Templates that may be used for the next page; the first page only allows templates marked for it.
     */
    private fun findAllowedTemplates(section: Section, previousGroups: List<Group>): List<SectionPageTemplate> {
        // Two specific partner ids count as partner sections; that affects which templates may
        // open a section and, on tablets, excludes the default template.
        val isPartnerSection = section.partnerId2 == "nytimes" || section.partnerId2 == "ft"
        val excludeDefaultTemplate = isPartnerSection && FlipboardManager.instance.isTablet()
        return PageTemplates.templates
            .filter { previousGroups.isNotEmpty() || it.isAllowedAsFirstPage(isPartnerSection) }
            .filter { !(excludeDefaultTemplate && it === defaultTemplate) }
    }

    private val debugLog = FlipLogger.getOrCreate("templates")

    @JvmStatic
    val defaultTemplate: SectionPageTemplate = PageTemplates.singleItem

    /**
     * Evaluated once at object initialisation, reading device type and the large-tablet resource
     * flag at that time.
     */
    private val sectionTemplate: SectionPageTemplate = if (FlipboardManager.instance.isTablet()) {
        if (FlipboardManager.instance.resources.getBoolean(BoolRes.is_tablet_large)) PageTemplates.largeTabletNumbered else PageTemplates.tabletNumbered
    } else {
        defaultTemplate
    }

    /**
     * Resolved lazily on first use, so the resource is read only when a page is first built.
     */
    private val actionBarHeight: Int by ViewBindings.lazyDimen(FlipboardManager.instance.resources, DimenRes.action_bar_height)

    @JvmStatic
    fun adGroup(section: Section, ad: AdManager2.AdHolder): Group {
        // The ad page carries a placeholder image item that holds only the section's service; the
        // ad itself travels in the AdHolder.
        val item = FeedItem()
        item.type = "image"
        item.service = section.service
        return Group(section, defaultTemplate, item, ad)
    }

    @JvmStatic
    fun itemGroup(section: Section, adItem: FeedItem): Group {
        return Group(section, defaultTemplate, adItem, Group.PageType.REGULAR)
    }

    @JvmStatic
    fun followDiscoveryGroup(section: Section, itemType: String, items: List<FeedItem>?, previousGroupCount: Int, itemId: String): Group {
        // A synthetic meta item carries the discovery items and records how many pages came before
        // it as the insert index.
        val metaItem = FeedItem()
        metaItem.type = "follow_discovery"
        metaItem.feedType = itemType
        metaItem.items = items
        metaItem.itemInsertIndex = previousGroupCount
        metaItem.id = itemId

        return Group(section, defaultTemplate, metaItem, Group.PageType.REGULAR)
    }
}
