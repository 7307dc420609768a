package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/** The page layouts of the section feeds (areas in fractions of a tall page; wide pages turn them). */
object PageTemplates {
    private const val TABLET_DP = 600

    private fun area(x: Float, y: Float, width: Float, height: Float, media: Boolean = true, fullBleed: Boolean = false) =
        Area(x, y, width, height, media, fullBleed, fullBleed)

    private fun template(name: String, description: String, type: String, areas: List<Area>, minDp: Int = 0,
                         maxFrequency: Float = 0f, firstPage: Boolean = true) =
        SectionPageTemplate(name, description, listOf(type), minDp, minDp, 0, 0, maxFrequency, areas, null, firstPage, firstPage, false)

    /** A grid of [columns] x [rows] equal areas. */
    private fun grid(columns: Int, rows: Int) = (0 until rows * columns).map {
        area((it % columns).toFloat() / columns, (it / columns).toFloat() / rows, 1f / columns, 1f / rows)
    }

    @JvmField
    val singleItem = template("Single", "One item on the whole page", "single", listOf(area(0f, 0f, 1f, 1f, fullBleed = true)))

    @JvmField
    val threeUpCover = template("ThreeUpCover", "A large item over two side by side", "cover",
        listOf(area(0f, 0f, 1f, 0.55f), area(0f, 0.55f, 0.5f, 0.45f), area(0.5f, 0.55f, 0.5f, 0.45f)))

    @JvmField
    val fourUpGrid = template("FourUpGrid", "Four items in two rows of two", "grid", grid(2, 2))

    @JvmField
    val tabletNumbered = template("TabletNumbered", "Six numbered items in two columns", "numbered", grid(2, 3), TABLET_DP)

    @JvmField
    val largeTabletNumbered = template("LargeTabletNumbered", "Nine numbered items in three columns", "numbered", grid(3, 3), TABLET_DP)

    /** The layouts that pages are picked from. */
    @JvmField
    val templates: List<SectionPageTemplate> = listOf(
        singleItem,
        template("TwoUp", "Two items, one over the other", "half", listOf(area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 1f, 0.5f))),
        template("BigTop", "A large item over a small one", "big", listOf(area(0f, 0f, 1f, 0.62f), area(0f, 0.62f, 1f, 0.38f))),
        template("ThreeUp", "A large item over two small ones", "big",
            listOf(area(0f, 0f, 1f, 0.5f), area(0f, 0.5f, 1f, 0.25f), area(0f, 0.75f, 1f, 0.25f))),
        template("TextList", "Three items as text", "list", List(3) { area(0f, it / 3f, 1f, 1 / 3f, media = false) },
            maxFrequency = 0.34f, firstPage = false),
        template("TabletGrid", "Four items in two rows of two", "grid", grid(2, 2), TABLET_DP),
        template("TabletColumns", "Two items side by side", "columns", listOf(area(0f, 0f, 0.5f, 1f), area(0.5f, 0f, 0.5f, 1f)), TABLET_DP),
        template("TabletBigLeft", "A large item beside two small ones", "big",
            listOf(area(0f, 0f, 0.6f, 1f), area(0.6f, 0f, 0.4f, 0.5f), area(0.6f, 0.5f, 0.4f, 0.5f)), TABLET_DP),
        template("TabletSix", "Six items in two columns", "grid", grid(2, 3), TABLET_DP, maxFrequency = 0.34f)
    )

    /** The template of that name (as a saved page names it), else the single item one. */
    fun named(name: String?): SectionPageTemplate =
        (templates + listOf(threeUpCover, fourUpGrid, tabletNumbered, largeTabletNumbered)).firstOrNull { it.name == name } ?: singleItem
}
