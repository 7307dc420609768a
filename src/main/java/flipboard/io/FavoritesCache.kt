package flipboard.io

import flipboard.service.FlipboardManager
import app.json.JsonParser
import lib.util.cache.FileStorage
import lib.util.cache.PersistentCache
import java.io.File

/**
 * Subdirectory of the app's files directory that holds the cache, read through cacheDirName.
 */
private const val USER_DATA_CACHE_DIR = "user-data-cache"

private const val FAVORITES_KEY = "favorites"

val favoritesKey: String
    get() = FAVORITES_KEY

val cacheDirName: String
    get() = USER_DATA_CACHE_DIR

private const val VERSION_KEY = "version"

val versionKey: String
    get() = VERSION_KEY

// Cache the instance so we aren't returning a new one on each invocation.
private val cacheHolder = lazy {
    // Runs only on the first read of cache, so FlipboardManager.instance must be ready by then.
    val cacheDir = File(FlipboardManager.instance.appContext.filesDir, cacheDirName)
    // The result is ignored, so an existing directory is reused.
    cacheDir.mkdir()
    PersistentCache(FileStorage(cacheDir, JsonParser))
}

private val lazyCache: PersistentCache
    get() : PersistentCache {
        return cacheHolder.value
    }

/**
 * Every read returns the same lazily built instance.
 */
val cache: PersistentCache
    get() : PersistentCache {
        return lazyCache
    }
