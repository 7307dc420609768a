package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import app.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.min

/** The items laid out together on one page of a section, in the areas of its template. */
class Group private constructor(
    val template: SectionPageTemplate,
    val items: List<FeedItem>,
    val pageType: PageType,
    val pagebox: SidebarGroup? = null,
    val ad: AdManager2.AdHolder? = null
) : Parcelable {

    enum class PageType { REGULAR, FAVORITE_COVER, AD, LOADING, NO_CONTENT }

    /** The page was checked for the brand safety of the ad placed near it. */
    @JvmField
    var isBrandSafetyOk: Boolean = false

    /** How well the items fit the template's areas (higher is better). */
    var score: Int = 0
    var firstItemDisplayNumber: Int = 0
    var franchiseMeta: FranchiseMeta? = null
    var openMeasurementVerification: List<VendorVerification>? = null

    val hideHeader: Boolean
        get() = template.hideHeader || pageType == PageType.AD

    val isPageboxUsed: Boolean
        get() = items.any { it.isPagebox }

    /** The first items that fill [template] (the last area holding [pagebox], if any), scored for a page of [width] x [height] px. */
    constructor(section: Section, template: SectionPageTemplate, items: List<FeedItem>, pagebox: SidebarGroup?,
                portrait: Boolean, width: Int, height: Int, isFirstGroupInList: Boolean)
            : this(template, fill(template, items, pagebox), PageType.REGULAR, pagebox) {
        val density = FlipboardManager.instance.resources.displayMetrics.density
        val fits = this.items.size == template.numberOfItems && this.items.all { it.isPagebox || template.takes(it) } &&
                template.fits(width / density, height / density)
        score = if (!fits) UNFIT else this.items.zip(template.getAreas(portrait)).sumOf { (item, area) ->
            calculateScore(width, height, area, section, item, portrait, null)
        }
    }

    constructor(section: Section, template: SectionPageTemplate, items: List<FeedItem>, pageType: PageType)
            : this(template, items.take(template.numberOfItems), pageType)

    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, pageType: PageType)
            : this(template, listOf(item), pageType)

    /** A page showing the ad of [ad] in [item]. */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: AdManager2.AdHolder)
            : this(template, listOf(item), PageType.AD, null, ad)

    /** A page of its own for [pagebox]. */
    constructor(section: Section, pagebox: SidebarGroup) : this(PageTemplates.singleItem, listOf(pageboxItem(section)), PageType.REGULAR, pagebox)

    /** A page without items (loading, or the end of the feed). */
    constructor(pageType: PageType) : this(PageTemplates.singleItem, emptyList(), pageType)

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(template.name)
        dest.writeString(pageType.name)
        dest.writeStringList(items.map { JsonParser.toJson(it) })
        dest.writeInt(firstItemDisplayNumber)
        dest.writeInt(score)
    }

    companion object {
        /** The score of a template that can't take the items. */
        private const val UNFIT = Int.MIN_VALUE / 4

        private fun fill(template: SectionPageTemplate, items: List<FeedItem>, pagebox: SidebarGroup?): List<FeedItem> {
            val count = template.numberOfItems
            return if (pagebox != null && count > 1) items.take(count - 1) + pageboxItem(null) else items.take(count)
        }

        private fun pageboxItem(section: Section?) = FeedItem("pagebox").apply { service = section?.service }

        /**
         * How well [item] fits [area] of a page of [width] x [height] px: it wants room for its text and image, and
         * loses for room it leaves empty, for a small image stretched large and for an image cut to another shape.
         */
        @JvmStatic
        fun calculateScore(width: Int, height: Int, area: SectionPageTemplate.Area, section: Section, item: FeedItem,
                           portrait: Boolean, log: StringBuilder?): Int {
            val screenDensity = FlipboardManager.instance.resources.displayMetrics.density
            val areaWidth = area.getWidth(portrait) * width / screenDensity
            val areaHeight = area.getHeight(portrait) * height / screenDensity
            val room = areaWidth * areaHeight
            val image = if (area.media) item.getAvailableImage()?.takeIf { it.isValid() } else null
            val textLength = (item.strippedTitle?.length ?: 0) + min(item.getStrippedExcerptText()?.length ?: 0, 300)
            val density = when (section.itemDensity) { "fewer" -> 1.6f; "more" -> 0.6f; else -> 1f }
            val wanted = (60f * textLength + (if (image != null) 40_000f else 0f) + 5_000f) * density
            var score = 100
            val fill = room / wanted
            score -= if (fill < 1) ((1 - fill) * 150).toInt() else min(((fill - 1) * 15).toInt(), 80)
            log?.append("fill ")?.append(fill)
            if (image != null && image.original_width > 0 && image.original_height > 0) {
                if (image.original_width < areaWidth * screenDensity / 2) {
                    score -= 30
                    log?.append(", small image")
                }
                val cut = abs(ln(image.aspectRatio() / (areaWidth / areaHeight)))
                score -= min((cut * 25).toInt(), 60)
                log?.append(", cut ")?.append(cut)
            }
            if (area.isFullBleed(portrait) && item.canShowFullBleedImage(area.getWidth(portrait), area.getHeight(portrait))) {
                score += 50
                log?.append(", full bleed")
            }
            val wholePage = area.getWidth(portrait) >= 1f && area.getHeight(portrait) >= 1f
            if ((item.isAlbum || item.isSectionCover || item.isGroup) && !wholePage) {
                score -= 300
                log?.append(", wants a whole page")
            }
            if ((item.isImage || item.isVideo) && !area.media) {
                score -= 150
                log?.append(", media without room for it")
            }
            return score
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group {
                val template = PageTemplates.named(source.readString())
                val pageType = PageType.valueOf(source.readString()!!)
                val items = ArrayList<String>().also { source.readStringList(it) }
                    .mapNotNull { JsonParser.fromJson(it, FeedItem::class.java) }
                return Group(template, items, pageType).apply {
                    firstItemDisplayNumber = source.readInt()
                    score = source.readInt()
                }
            }

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }
    }
}
