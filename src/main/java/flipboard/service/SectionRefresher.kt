package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.util.FlipLogger
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import lib.toolbox.MessageObserver

/**
 * Fetches sections' feeds from Flap (`updateFeed`) into their [Section.items], meta and paging key, telling
 * each section's observers ([Section.SectionMessage]) and [Section.itemEventBus] how the fetch goes.
 */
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
        var sidebarGroups: List<flipboard.model.SidebarGroup>? = null
        var success: Boolean = true
        var errormessage: String? = null
        /** An invitation to contribute, when the section was opened from its invite link (its [Section.query]). */
        var invite: flipboard.model.Invite? = null
    }

    /** Fetches the first page of [section]'s feed; false if it is being fetched already. */
    @JvmStatic
    @JvmOverloads
    fun refresh(section: Section, auto: Boolean = false, limit: Int = 0, fromBackground: Boolean = false): Boolean =
        refreshSections(listOf(section), auto, limit, fromBackground = fromBackground)

    /** Fetches the first page of each of [sections]; [resultSubject] then gets them. False if all are being fetched already. */
    @JvmStatic
    fun refresh(sections: List<Section>, auto: Boolean, limit: Int = 0, resultSubject: Subject<List<Section>>? = null): Boolean =
        refreshSections(sections, auto, limit, resultSubject = resultSubject)

    /**
     * Fetches the first page of each of [sections] not being fetched already, all in one call (at most [limit] items
     * each when it is positive; [params] go along to the server). An [auto] refresh (not asked for by the user)
     * keeps the shown items until the new ones come; otherwise [Section.FetchEvent.FetchReset] comes first.
     * [observer] follows each of the sections until its fetch ends; [resultSubject] gets the sections when all
     * ended, and completes; then the sections of [thenSections] not fetched yet are fetched too. False if nothing was fetched.
     */
    @JvmStatic
    fun refreshSections(
        sections: List<Section>,
        auto: Boolean = true,
        limit: Int = 0,
        thenSections: List<Section> = emptyList(),
        params: Map<String, String> = emptyMap(),
        observer: MessageObserver<Section, Section.SectionMessage, Any?>? = null,
        resultSubject: Subject<List<Section>>? = null,
        fromBackground: Boolean = false
    ): Boolean {
        val toFetch = sections.filter { !it.isInProgress }.distinctBy { it.remoteId }
        val allParams = if (fromBackground) params + ("background" to "true") else params
        val started = fetch(toFetch, null, limit, allParams, observer, !auto) {
            resultSubject?.run { onNext(sections); onComplete() }
            val rest = thenSections.filter { later -> sections.none { it.remoteId == later.remoteId } }
            if (rest.isNotEmpty()) refreshSections(rest, true, limit, params = params)
        }
        return started
    }

    /** Fetches the next page of [section]'s feed and adds it to its items; false if there is none or a fetch is running. */
    @JvmStatic
    fun loadMore(section: Section): Boolean {
        val pageKey = section.pageKey
        if (pageKey == null || !section.canFetchMore()) return false
        return fetch(listOf(section), pageKey, 0, emptyMap(), null, false) {}
    }

    private fun fetch(
        sections: List<Section>,
        pageKey: String?,
        limit: Int,
        params: Map<String, String>,
        observer: MessageObserver<Section, Section.SectionMessage, Any?>?,
        reset: Boolean,
        done: () -> Unit
    ): Boolean {
        if (sections.isEmpty()) return false
        val loadMore = pageKey != null
        sections.forEach { section ->
            observer?.let { section.addObserver(it) }
            if (reset) section.itemEventBus.post(Section.FetchEvent.FetchReset())
            section.isInProgress = true
        }
        FlipboardManager.instance.flapNetwork.updateFeed(sections.map { it.query ?: it.remoteId }, pageKey, limit.takeIf { it > 0 }, params)
            .subscribeOn(Schedulers.io())
            .subscribe({ response ->
                sections.forEach { section ->
                    val part = response.sections?.firstOrNull { it.sectionID == section.remoteId }
                    when {
                        part != null && part.success -> apply(section, part, loadMore)
                        else -> failed(section, loadMore, Exception(part?.errormessage ?: response.errormessage ?: "No feed for ${section.remoteId}"))
                    }
                }
                done()
            }, { e ->
                log.warn("fetching %d sections failed: %s", sections.size, e)
                sections.forEach { failed(it, loadMore, e as? Exception ?: Exception(e)) }
                done()
            })
        return true
    }

    private fun apply(section: Section, part: SectionFeed, loadMore: Boolean) {
        // an invite goes first and the feed after it, on the main thread, so that the screen takes the
        // invite before the fetch's end rebinds the screen (and drops its invite subscription)
        part.invite?.let { invite ->
            part.invite = null
            section.sectionChangedObservable.onNext(Section.InviteEvent.InviteReceived(invite))
            return FlipboardManager.instance.postOnMainThread { apply(section, part, loadMore) }
        }
        val bus = section.itemEventBus
        bus.post(Section.FetchEvent.FetchStarted(loadMore))
        part.section?.let { section.meta = it; section.ensureTocItem(); Section.sectionEventsBus.post(Section.SectionChange.MetaModified(section)) }
        part.sidebarGroups?.let { section.updateSidebarGroups(it) }
        bus.post(Section.FetchEvent.MetadataProcessed(loadMore))
        val newItems = part.items.orEmpty()
        val upToDate = !loadMore && section.items.isNotEmpty() && newItems.firstOrNull()?.id == section.items.first().id
        section.items = if (loadMore) section.items + newItems else newItems
        section.pageKey = part.pageKey
        section.neverLoadMore = part.neverLoadMore
        section.lastUpdateTime = System.currentTimeMillis()
        newItems.forEach { bus.post(Section.FetchEvent.ItemEmitted(loadMore, it)) }
        section.isInProgress = false
        bus.post(Section.FetchEvent.FetchEnded(loadMore))
        if (!section.hasItems()) bus.post(Section.FetchEvent.FetchIdle(loadMore))
        if (upToDate) Section.sectionEventsBus.post(Section.UpToDate(section))
    }

    private fun failed(section: Section, loadMore: Boolean, e: Exception) {
        section.notifyObservers(Section.SectionMessage.EXCEPTION, e)
        section.isInProgress = false
        section.itemEventBus.post(Section.FetchEvent.FetchError(loadMore, e))
    }
}
