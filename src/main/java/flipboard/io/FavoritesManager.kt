/*
 * Keeps the signed-in user's favourite sections in memory, in a persistent cache tagged with a
 * version number, and on the server. fetchFavorites is the hub: it reads the cached list, goes to
 * the network when that list is missing or older than the stored version, and maps each entry to a
 * Section. The add, remove and move calls send the change to the server, then drop the cached list
 * and fetch again. Changes are announced through the events hub, which this object also listens to
 * so it can fetch root topics when needed.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.FlapObjectResult
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesException
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.TimeUtil
import app.json.TypeDescriptor
import app.util.AppUtils
import app.util.rx.ObserverAdapter
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import lib.util.rx.ResultWrapper
import lib.toolbox.events.EventHub
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

object FavoritesManager {

    @JvmField
    val events = EventHub<FavoritesEvent>()

    /**
     * The in-memory set behind the lookup and count methods; it is replaced at the end of every
     * mapped fetch and emptied by clearCache.
     */
    private var favorites: Set<Section> = emptySet()

    init {
        // Topic favorites that arrive without a root topic trigger a delayed topic fetch
        events.events()
            .filter { event: FavoritesEvent ->
                event is FavoritesEvent.SectionsUpdated && event.sectionList.any { it.isTopic && it.meta.rootTopic == null }
            }
            .delay(3L, TimeUnit.SECONDS)
            .doOnNext(Consumer<FavoritesEvent> {
                // Runs three seconds after a matching update on the IO scheduler; the result is
                // handed to an ObserverAdapter rather than used here.
                AppUtils.subscribeOnIo(FlipboardManager.instance.flapClient.fetchRootTopics()).subscribe(ObserverAdapter())
            })
            .subscribe()
    }

    /** How many sections the user has as favourites (as last fetched). */
    fun favoritesCount(): Int = favorites.size

    sealed class FavoritesEvent {
        class SectionsUpdated(val sectionList: List<Section>) : FavoritesEvent()
        class RemoteIdAdded(val remoteId: String) : FavoritesEvent()
        class RemoteIdRemoved(val remoteId: String) : FavoritesEvent()
    }

    @JvmStatic
    fun clearCache() {
        cache.clear()
        // Clears the persisted entries and the in-memory set together, so lookups return nothing
        // until the next fetch.
        favorites = emptySet()
    }

    private fun clearAndRefreshFavorites(): Observable<List<Section>> {
        // Removes only the list, not the version, so the following fetch has no stored list to
        // reuse.
        cache.remove(favoritesKey)
        return fetchFavorites()
    }

    @JvmStatic
    fun getCacheContents(): Map<String, Any> {
        return cache.getAll()
    }

    @JvmStatic
    fun fetchFavorites(): Observable<List<Section>> {
        // Shared by the lambdas of this one call; it becomes true only when a network response
        // arrives, so lists served from the cache or from onErrorReturn post no event.
        var success = false
        return if (FlipboardManager.instance.user.isLoggedIn) {
            AppUtils.subscribeOnIo(Observable.fromCallable(Callable {
                try {
                    // The anonymous subclass keeps the generic argument FavoritesWithVersion
                    // available at runtime for deserialising.
                    val type = object : TypeDescriptor<FavoritesWithVersion>() {}.type
                    val value: FavoritesWithVersion? = cache.load(favoritesKey, type) as FavoritesWithVersion?
                    // Casting every element makes malformed cached entries fail here
                    value?.value?.forEach { it as FeedSection }
                    // Wrapped because RxJava 2 does not allow fromCallable to emit null; a load
                    // failure also becomes an empty wrapper.
                    ResultWrapper<FavoritesWithVersion?>(value)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ResultWrapper<FavoritesWithVersion?>(null)
                }
            }))
                .flatMap(Function<ResultWrapper<FavoritesWithVersion?>, Observable<List<FeedSection>>> {
                    val optionalPersistedFavorites = it.get()
                    // Example: a cached list tagged version 3 while the stored version is 5 goes
                    // to the network, while a tag of 5 against a stored 5 reuses the cache.
                    if (optionalPersistedFavorites?.value == null || optionalPersistedFavorites.version < getVersion()) {
                        return@Function FlipboardManager.instance.flapNetwork.getFavorites(getVersion(), TimeUtil.getLocalTimeInSeconds())
                            .doOnNext(Consumer<FavoritesResponse> {
                                it.results?.let { freshFavorites ->
                                    cache.put(favoritesKey, FavoritesWithVersion(freshFavorites, it.version))
                                    setVersion(it.version)
                                }
                                success = true
                            })
                            .map { response ->
                                response.results ?: optionalPersistedFavorites?.value ?: emptyList()
                            }
                            .onErrorReturn { optionalPersistedFavorites?.value ?: emptyList() }
                    }
                    Observable.just(optionalPersistedFavorites.value)
                })
                .map {
                    it.map { feedSection ->
                        val feedSectionId = if (feedSection.todayFeed.isNullOrEmpty()) {
                            feedSection.remoteid
                        } else {
                            feedSection.todayFeed
                        }
                        var section: Section? =
                            FlipboardManager.instance.user.getSection(feedSectionId)
                        if (section == null) {
                            section = favorites.firstOrNull { it.remoteId == feedSectionId }
                        }
                        if (section == null) {
                            section = Section(
                                TocSection(feedSectionId, feedSection.feedType).also {
                                    it._private = feedSection._private
                                    it.service = feedSection.service
                                    it.title = feedSection.title
                                    it.description = feedSection.description
                                    it.image = feedSection.image
                                    it.boardId = feedSection.boardId
                                    it.subsections = feedSection.subsections ?: emptyList()
                                    // The id string becomes a boolean flag on the TocSection.
                                    it.todayFeed = feedSection.todayFeed.isNullOrEmpty().not()
                                }
                            )
                        }
                        // removeFavorite and optOutCarousel send this key to the server.
                        section.favoriteKey = section.tocSection.remoteid
                        // Grows the set during mapping, so a later entry with the same id reuses
                        // the Section built earlier in this pass; the whole set is then replaced
                        // by the mapped list.
                        favorites = favorites.plus(section)
                        section.meta.let { meta ->
                            meta.mastheadLogoDark = feedSection.mastheadLogoDark
                            meta.dynamicFeed = feedSection.dynamicFeed
                            meta.mastHeadAvatarLight = feedSection.mastheadAvatarImageLight
                        }
                        section
                    }.also { fetched -> favorites = fetched.toSet() }
                }
                .doOnNext(Consumer<List<Section>> { sections ->
                    sections.forEach { section ->
                        section.ignoreFlag(true)
                    }
                    if (success) {
                        // Fires only after a successful network read, which lets the init block
                        // react to new topics.
                        events.post(FavoritesEvent.SectionsUpdated(sections))
                    }
                })
        } else {
            // A signed-out user gets an empty list without touching the cache or the network.
            Observable.just(emptyList())
        }
    }

    @JvmStatic
    fun getVersion(): Int {
        // Defaults to 0 when nothing is stored, so a cached list tagged with any version counts as
        // current.
        return cache.get(versionKey, Int::class.javaPrimitiveType) ?: 0
    }

    @JvmStatic
    fun setVersion(version: Int) {
        cache.put(versionKey, version)
    }

    @JvmStatic
    fun removeFavorite(sectionToRemove: Section, from: String): Observable<List<Section>> {
        logFavoriteEvent(sectionToRemove, UsageEvent.EventAction.unfavorite, from)
        // Sends favoriteKey, not remoteId, which is why fetchFavorites sets that key on every
        // mapped section.
        return AppUtils.subscribeOnIo(FlipboardManager.instance.flapNetwork.removeFavorites(getVersion(), sectionToRemove.favoriteKey))
            .doOnNext(Consumer<FlapObjectResult<Any>> {
                if (it.success) {
                    // The local set shrinks only when the server reports success, but the cache is
                    // cleared and fetched again either way.
                    favorites = favorites - sectionToRemove
                }
            })
            .flatMap(Function<FlapObjectResult<Any>, Observable<List<Section>>> {
                clearAndRefreshFavorites()
            })
    }

    @JvmStatic
    fun addFavorite(sectionToAdd: Section, from: String): Observable<List<Section>> {
        logFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)
        return refreshAfterChange(
            FlipboardManager.instance.flapNetwork
                .addFavorite(
                    getVersion(),
                    sectionToAdd.remoteId,
                    sectionToAdd.displayTitle,
                    sectionToAdd.imageUrl
                )
        )
    }

    private fun refreshAfterChange(observable: Observable<AddFavoritesResponse>): Observable<List<Section>> {
        return AppUtils.subscribeOnIo(observable)
            .doOnNext(Consumer<AddFavoritesResponse> { response ->
                if (response.success.not()) {
                    response.favorites?.let { flapFavorites ->
                        cache.put(favoritesKey, FavoritesWithVersion(flapFavorites.results.orEmpty(), flapFavorites.version))
                        setVersion(flapFavorites.version)
                    }
                    if (response.maxReached) {
                        // Throwing inside doOnNext turns into an onError, so the flatMap refresh
                        // below does not run.
                        throw MaxFavoritesException()
                    } else {
                        throw IllegalStateException()
                    }
                }
            })
            .flatMap(Function<AddFavoritesResponse, Observable<List<Section>>> {
                clearAndRefreshFavorites()
            })
    }

    fun optOutCarousel(section: Section) {
        val favorites = FlipboardManager.instance.flapNetwork.optOutCarouselFavorite(listOf(section.favoriteKey))
        // Subscribed immediately; the caller gets no result or error.
        handleFavoritesResponse(AppUtils.subscribeOnIo(favorites)).subscribe(ObserverAdapter())
    }

    private fun logFavoriteEvent(section: Section, action: UsageEvent.EventAction, nav_from: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.section).run {
            set(UsageEvent.CommonEventData.section_id, section.remoteId)
            set(UsageEvent.CommonEventData.nav_from, nav_from)
            set(UsageEvent.CommonEventData.type, section.feedType)
            // Count fields are logged only when positive.
            if (section.totalCount > 0) {
                set(UsageEvent.CommonEventData.ad_id, section.totalCount)
            }
            set(UsageEvent.CommonEventData.ad_type, section.adType)
            set(UsageEvent.CommonEventData.referring_section_id, section.description)
            // Each call submits exactly one usage event.
            submit()
        }
    }

    private fun handleFavoritesResponse(favorites: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        return favorites.doOnNext(Consumer<FavoritesResponse> {
            it?.results?.let { respFavorites ->
                cache.put(favoritesKey, FavoritesWithVersion(respFavorites, it.version))
                setVersion(it.version)
                // The cache now carries the current version, so this fetch reads it rather than
                // the network; success stays false there, so the event is posted here instead.
                fetchFavorites()
                    .doOnNext(Consumer<List<Section>> {
                        events.post(FavoritesEvent.SectionsUpdated(it))
                    })
                    .subscribe(ObserverAdapter())
            }
        })
    }

    @JvmStatic
    fun getSectionsByService(service: String): List<Section> {
        // Matches only against the last fetched set, so the result is empty before any fetch.
        return favorites.filter { it.service == service }
    }

    @JvmStatic
    fun moveFavorite(
        fromIndex: Int,
        toIndex: Int
    ): Observable<List<Section>> {
        return AppUtils.subscribeOnIo(
            FlipboardManager.instance.flapNetwork.moveFavorite(getVersion(), fromIndex, toIndex)
        ).flatMap(Function<FlapObjectResult<Any>, Observable<List<Section>>> { clearAndRefreshFavorites() })
    }

    fun syncFavorites() {
        // Does nothing when signed out, unlike fetchFavorites, which returns an empty list.
        if (FlipboardManager.instance.user.isLoggedIn.not()) {
            return
        }
        handleFavoritesResponse(
            AppUtils.subscribeOnIo(
                FlipboardManager.instance.flapNetwork
                    .getFavorites(getVersion(), TimeUtil.getLocalTimeInSeconds())
            )
        )
            .subscribe(ObserverAdapter())
    }

    @JvmStatic
    fun findSection(sectionId: String): Section? {
        // Checks only the in-memory set, with no network or cache read.
        return favorites.firstOrNull { it.matchesRemoteId(sectionId) }
    }

    fun containsSection(section: Section): Boolean {
        return favorites.any { it.isSameRemoteId(section) }
    }

    @JvmStatic
    fun addFavorites(sectionsToAdd: List<Section>, from: String): Observable<List<Section>> {
        sectionsToAdd.forEach {
            // Logs one favourite event per section, although all of them go to the server in a
            // single request.
            logFavoriteEvent(it, UsageEvent.EventAction.favorite, from)
        }
        return refreshAfterChange(
            FlipboardManager.instance.flapNetwork
                .addFavorites(getVersion(), sectionsToAdd.map { it.remoteId })
        )
    }

    /**
     * Gives the same value as favoritesCount.
     */
    fun getFavoritesCount() = favorites.size
}
