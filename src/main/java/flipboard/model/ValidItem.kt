/*
 * Wraps an ItemCore and exposes it through CoreInterface, with each getter passing straight
 * through to core. The type string is meant to hold one of the TYPE_ constants in the companion.
 * The Size enum lists the display sizes that displaySize can report.
 */
package flipboard.model

/**
 * core is open, so a subclass can override it. The delegating getters then read from the
 * overriding value.
 */
open class ValidItem<T>(val type: String, open val core: ItemCore<T>) : CoreInterface<T> {

    override val captionItem: StatusItem<T>? get() {
        return core.captionItem
    }

    override val contentQuality: String get() {
        return core.contentQuality
    }

    override val dateCreated: Long? get() {
        return core.dateCreated
    }

    /**
     * Comes straight from core and may be null. Undefined is a separate Size value, not the null
     * case.
     */
    override val displaySize: Size? get() {
        return core.displaySize
    }

    override val id: String get() {
        return core.id
    }

    override val legacyItem: T get() {
        return core.legacyItem
    }

    override val service: String? get() {
        return core.service
    }

    override val sourceDomain: String? get() {
        return core.sourceDomain
    }

    override val isInGroup: Boolean get() {
        return core.isInGroup
    }

    enum class Size {
        Small,
        Medium,
        Large,
        FullPage,
        Undefined
    }

    /**
     * These are the wire strings that can appear as type. Names starting with "synthetic-" mark
     * items the client itself creates.
     */
    companion object {

        const val TYPE_FOLLOW_DISCOVERY: String = "follow_discovery"
        const val TYPE_STATUS: String = "status"
        const val TYPE_PROMOTED_ACTION: String = "promotedAction"
        const val TYPE_BRIEFING_TOPIC_CARD: String = "topic_card"
        const val TYPE_PROMOTED_VIDEO: String = "promotedVideo"
        const val TYPE_NATIVE_AD: String = "native-ad"
        const val TYPE_NATIVE_ADX: String = "native-adx"
        const val TYPE_MRAID: String = "mraid"
        const val TYPE_MRAID_ADX: String = "mraid-adx"
        const val TYPE_DFP_REDIRECT: String = "dfp-redirect"
        const val TYPE_RATE_ME: String = "synthetic-rate-me"
        const val TYPE_SECTION: String = "section"
        const val TYPE_SECTION_COVER: String = "sectionCover"
        const val TYPE_SECTION_COVER_SYNTHETIC: String = "synthetic-section-cover"
        const val TYPE_GROUP: String = "group"
        const val TYPE_IMAGE: String = "image"
        const val TYPE_POST: String = "post"
        const val TYPE_VIDEO: String = "video"
        const val TYPE_AUDIO: String = "audio"
        const val TYPE_ACTIVITY: String = "activity"
        const val TYPE_ALBUM: String = "album"
        /**
         * Used when an item's type does not match any of the known values above.
         */
        const val TYPE_UNKNOWN: String = "synthetic-client-unknown-item-type"

    }
}
