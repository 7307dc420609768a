package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.util.FlipLogger
import io.reactivex.schedulers.Schedulers

/** Fetches sections' feeds from Flap (`updateFeed`) into their [Section.items] and meta. */
object SectionRefresher {
    private val log = FlipLogger.getOrCreate("refresh")

    /** The answer of `updateFeed`: one part per section asked for. */
    class UpdateFeedResponse : FlapObjectResult<Any>() {
        var sections: List<SectionFeed>? = null
    }

    class SectionFeed {
        var sectionID: String? = null
        var section: Section.Meta? = null
        var items: List<FeedItem>? = null
        var pageKey: String? = null
        var neverLoadMore: Boolean = false
    }

    /** Fetches the first page of each of [sections], all in one call. */
    @JvmStatic
    fun refreshSections(sections: List<Section>) {
        if (sections.isEmpty()) return
        FlipboardManager.instance.flapNetwork.updateFeed(sections.map { it.remoteId })
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                response.sections?.forEach { part ->
                    val section = sections.firstOrNull { it.remoteId == part.sectionID } ?: return@forEach
                    part.section?.let { section.meta = it }
                    section.items = part.items.orEmpty()
                }
            }, { log.warn("refreshing %d sections failed: %s", sections.size, it) })
    }

    // region helper-u
    /**
     * Fetches the first page of [section]'s feed ([limit] items at most, when above 0), telling its
     * [Section.itemEventBus]; [auto] is false when the user asked for it (pull to refresh). False when a
     * fetch of it is already running.
     */
    @JvmStatic
    @JvmOverloads
    fun refresh(section: Section, auto: Boolean = false, limit: Int = 0): Boolean {
        if (section.isInProgress) return false
        section.isInProgress = true
        section.itemEventBus.post(Section.FetchEvent.FetchStarted(false))
        FlipboardManager.instance.flapNetwork.updateFeed(listOf(section.remoteId), limit.takeIf { it > 0 })
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                val part = response.sections?.firstOrNull { it.sectionID == section.remoteId }
                part?.section?.let { section.meta = it }
                section.items = part?.items.orEmpty()
                section.isInProgress = false
                section.itemEventBus.post(Section.FetchEvent.FetchEnded(false))
            }, {
                log.warn("refreshing %s failed: %s", section.remoteId, it)
                section.isInProgress = false
                section.itemEventBus.post(Section.FetchEvent.FetchError(false, it))
            })
        return true
    }
    // endregion helper-u
}
