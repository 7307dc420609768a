package flipboard.model

// DRAFT (helper P) for src/main/java/flipboard/model/SidebarGroup.kt: compiles only once FeedItem is in.
// Callers: SectionCache (list of them per section), SidebarGroupFilter (isMagazineUsageType, renderHints,
// items), GroupLayoutPlanner (pageboxHints.type/pageIndex, showInline, hasItems, RenderHints.EDU_MODULES),
// SectionHeaderView (metrics, as a Java field).

import common.model.BaseModel

/** A group of items the server sends beside a section's feed (sidebar, page box, magazine usage …). */
class SidebarGroup : BaseModel() {
    var groupId: String? = null
    var title: String? = null
    var usageType: String? = null
    var items: List<FeedItem>? = null
    @JvmField
    var metrics: List<Metric>? = null
    var renderHints: List<RenderHints> = emptyList()
    var showInline: Boolean = false

    val isMagazineUsageType: Boolean
        get() = usageType == "magazine"

    /** The hints that place the group as a page box inside the feed. */
    val pageboxHints: RenderHints?
        get() = renderHints.firstOrNull { it.style == "pagebox" }

    fun hasItems(): Boolean = !items.isNullOrEmpty()

    class RenderHints {
        var type: String? = null
        var style: String? = null
        var pageIndex: Int = 0

        companion object {
            /** Page box types that teach a feature and show even without items. */
            @JvmField
            val EDU_MODULES: Set<String> = setOf("edu_module", "edu_follow", "edu_flip")
        }
    }
}
