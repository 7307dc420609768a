package flipboard.io

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.json.JsonParser
import app.json.TypeDescriptor
import app.util.observeOnMain
import app.util.subscribeOnIo
import flipboard.util.FlipLogger
import io.reactivex.Observable
import lib.util.cache.FileStorage
import lib.util.cache.PersistentCache
import java.io.File

/**
 * Handles the retrieval, saving, and management of the cache for Sections, meta info, and sidebars.
 */
object SectionCache {

    private val itemCache by lazy(ItemCacheInit)
    private val sidebarCache by lazy(SidebarCacheInit)
    private val metaCache by lazy(MetaCacheInit)

    /**
     * clears the section cache for only one section
     * @param section the [Section] to remove from the cache
     */
    @JvmStatic
    fun clearSection(section: Section?) {
        logDebug("ItemCache:clear")
        if (section != null) {
            itemCache.remove(section.remoteId)
            sidebarCache.remove(section.remoteId)
            metaCache.remove(section.remoteId)
        }
    }

    @JvmStatic
    fun getCachedItems(section: Section?): List<FeedItem> {
        if (section == null) {
            return ArrayList()
        }
        return readItemsFromDisk2(section.remoteId)
    }

    /**
     * Creates an [Observable] that emits the cached items of a [Section]
     */
    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> = Observable.just(section)
            .subscribeOnIo()
            .map(ReadItemsFunc)

    /**
     * Creates an [Observable] that emits the contents of the sidebar cache for a specified [Section]
     * @param section the [Section] to emit the sidebar for.
     * @return an Observable that emits the cached sidebar groups of the section.
     */
    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> = Observable.just(section.remoteId)
            .map(ReadSidebarFunc)
            .subscribeOnIo()
            .observeOnMain()

    @JvmStatic
    fun saveMetaToDisk(section: Section?) {
        logDebug("ItemCache:saveMetaToDisk")
        if (section != null) {
            metaCache.put(section.remoteId, section.meta)
        }
    }

    /**
     * Saves the sidebar groups to disk
     * @param section the [Section] whose sidebars should be saved
     */
    @JvmStatic
    fun saveSidebarToDisk(section: Section?) {
        logDebug("ItemCache:saveSidebarToDisk")
        if (section != null) {
            sidebarCache.put(section.remoteId, section.sidebarGroups)
        }
    }

    /**
     * Saves a section's item list to disk.
     * @param section the section whose items should be saved.
     * @param saveOnlyFirstPageItems if true, will only save up to maxSavedItemCount items.
     */
    @JvmStatic
    fun saveItemsToDisk(section: Section?, saveOnlyFirstPageItems: Boolean) {
        logDebug("ItemCache:saveItemsToDisk")
        if (section != null) {
            var listToSave = section.items
            if (!listToSave.isEmpty()) {
                val cacheCount = ConfigSettings.instance.MaxSavedItemCount
                if (saveOnlyFirstPageItems) {
                    val reducedList = ArrayList<FeedItem>()
                    var idx = 0
                    var itemsSaved = 0
                    // a group counts as its child items; stop before the item that exceeds the limit
                    while (idx < listToSave.size) {
                        val item = listToSave[idx]
                        if (item.isGroup) {
                            itemsSaved += item.items?.size ?: 1
                        }
                        else {
                            itemsSaved += 1
                        }
                        if (itemsSaved > cacheCount) {
                            break
                        }
                        reducedList.add(item)
                        idx += 1
                    }
                    listToSave = reducedList
                }
                val listToSaveCopy = listToSave
                val section = section.remoteId
                itemCache.put(section, listToSaveCopy)
            }
        }
    }

    private fun logDebug(message: String) {
        try {
            FlipLogger.MAIN.debug(message)
        }
        catch (e: Exception) { }

    }

    /**
     * Loads the cached items for the given section id.
     *
     * @param sectionRemoteId the remote id of the section to read from the cache
     * @return The cached items for the section or an empty list
     * if this section has no cached items
     */
    @JvmStatic
    fun readItemsFromDisk2(sectionRemoteId: String?): List<FeedItem> {
        logDebug("ItemCache:readItemsFromDisk")
        val type = object : TypeDescriptor<ArrayList<FeedItem>>() {

        }.type
        val items = if (sectionRemoteId != null) itemCache.load(sectionRemoteId, type) as List<FeedItem>? else null
        return items ?: listOf<FeedItem>()
    }

    fun getMeta(key: Section) = metaCache.get(key.remoteId, Section.Meta::class.java)

    /**
     * Removes all cached data
     */
    @JvmStatic
    fun clearAll() {
        itemCache.clear()
        sidebarCache.clear()
        metaCache.clear()
    }

    object ReadSidebarFunc : io.reactivex.functions.Function<String, List<SidebarGroup>> {
        class SidebarGroupListType : TypeDescriptor<ArrayList<SidebarGroup>>()

        override fun apply(sectionRemoteId: String) : List<SidebarGroup> {
            val sidebarGroupTypeToken = SidebarGroupListType().type
            return sidebarCache.load(sectionRemoteId, sidebarGroupTypeToken) as List<SidebarGroup>? ?: listOf()
        }
    }

    object ReadItemsFunc : io.reactivex.functions.Function<Section, List<FeedItem>> {
        override fun apply(sc: Section) = SectionCache.getCachedItems(sc)
    }

    object SidebarCacheInit : () -> PersistentCache {
        override fun invoke(): PersistentCache {
            val sidebarCacheFile = File(FlipboardManager.instance.appContext.cacheDir, "sidebar-cache")
            sidebarCacheFile.mkdir()
            return PersistentCache(FileStorage(sidebarCacheFile, JsonParser))
        }
    }

    object MetaCacheInit : () -> PersistentCache {
        override fun invoke(): PersistentCache {
            val metaCacheFile = File(FlipboardManager.instance.appContext.cacheDir, "meta-cache")
            metaCacheFile.mkdir()
            return PersistentCache(FileStorage(metaCacheFile, JsonParser))
        }
    }

    object ItemCacheInit : () -> PersistentCache {
        override fun invoke(): PersistentCache {
            val itemCacheFile = File(FlipboardManager.instance.appContext.cacheDir, "item-cache")
            itemCacheFile.mkdir()
            return PersistentCache(FileStorage(itemCacheFile, JsonParser))
        }
    }
}
