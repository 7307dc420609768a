package flipboard.util

import flipboard.service.Section

/** Checks on sections and section ids that items and screens share. */
object FeedItemUtil {
    private const val TV_PREFIX = "thanks/"

    /** The Flipboard TV preview feed, open to users without a subscription. */
    private const val TV_PREVIEW_ID = "thanks/preview"

    /** Whether the section is a Flipboard TV feed (service "thanks"). */
    @JvmStatic
    fun isTvSection(section: Section): Boolean = section.service == "thanks" || section.remoteId.startsWith(TV_PREFIX)

    /** Whether the section id names a Flipboard TV feed that needs a subscription. */
    @JvmStatic
    fun isPremiumSectionId(sectionId: String): Boolean = sectionId.startsWith(TV_PREFIX) && sectionId != TV_PREVIEW_ID

    /** A feed of one item or of another service: no sources to pick, no ads. */
    @JvmStatic
    fun isSimpleSection(section: Section): Boolean = section.isStandalone || section.isExternal

    /** The feed of another service, whose items can only be opened (no item menus on its cover). */
    @JvmStatic
    fun isCoverOnly(section: Section): Boolean = section.isExternal

    /** A topic followed on its own rather than as a subsection of a board. */
    @JvmStatic
    fun isStandaloneTopic(section: Section): Boolean = section.isTopic && !section.isBoard
    /** A feed that plays as a list of videos (Flipboard TV, or only videos): the player offers its next and previous ones. */
    @JvmStatic
    fun isPlayableSection(section: Section): Boolean =
        isTvSection(section) || section.items.isNotEmpty() && section.items.all { it.isVideo }
}
