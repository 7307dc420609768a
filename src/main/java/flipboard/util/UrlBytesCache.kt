/*
 * Downloads URL contents through a shared OkHttp client built lazily from the app's network
 * client, with an added network interceptor, a URL-rebuilding application interceptor and a 32 MiB
 * disk cache. The cache directory comes from pickCacheDir, which prefers readable external storage
 * unless the "cache_location" pref is "internal". The blocking helpers each run one request and
 * turn an IOException into null or false. The Observable wrappers move that work onto the
 * schedulers set by applySchedulers. Building clientLazy calls getCache, so the first use of the
 * client also creates the cache and its directory.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import app.toolkit.applySchedulers
import app.util.MathUtil
import io.reactivex.Observable
import lib.util.rx.ResultWrapper
import java.io.File
import java.io.IOException
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

object UrlBytesCache {
    private val clientLazy: Lazy<OkHttpClient> = lazy {
        val builder: OkHttpClient.Builder = FlipboardManager.instance.networkManager.client.newBuilder()
        // Network interceptors run only for calls that reach the network, not for cache hits; the
        // application interceptor added next runs for every call.
        builder.networkInterceptors().add(NetworkInterceptor())
        builder.addInterceptor(RequestUrlInterceptor())
        builder.cache(getCache())
        builder.build()
    }
    private val cacheLazy: Lazy<Cache> = lazy {
        val context: Context = FlipboardManager.instance.appContext
        val file = pickCacheDir(context, "download-cache", true)
        // 33554432 bytes is 32 MiB; the !! throws if pickCacheDir returned null.
        Cache(file!!, 33554432)
    }

    private class RequestUrlInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url.toString()
            val builder = request.newBuilder()
            // Re-parses the URL from its string form; newBuilder keeps the method, headers and
            // body.
            builder.url(url)
            return chain.proceed(builder.build())
        }
    }

    @JvmStatic
    fun clearCache() {
        // Creates the cache first if nothing has touched it yet.
        getCache().evictAll()
    }

    // Uses the external dir unless it is unreadable or the internal location is preferred;
    // the dir that is not used can be deleted in the background.
    fun pickCacheDir(context: Context, cacheDirName: String, deleteOtherDir: Boolean): File? {
        val string = AppPrefs.prefs.getString("cache_location", "external")
        var dir: File? = context.getDir(cacheDirName, 0)
        val externalFilesDir = context.getExternalFilesDir(cacheDirName)
        var file: File? = null
        if (externalFilesDir != null) {
            file = if (!externalFilesDir.canRead()) null else externalFilesDir
        }
        // Swaps the two so that file is the one to use and dir is the one to delete. With external
        // readable and pref "internal", file becomes the internal dir and the external dir is
        // deleted. With external missing, file becomes internal and dir becomes null.
        if (file == null || string == "internal") {
            val internalDir = dir
            dir = file
            file = internalDir
        }
        if (deleteOtherDir) {
            // Deletion runs off the calling thread; a null dir is skipped.
            FlipboardManager.instance.runAsync { dir?.let { MathUtil.deleteDir(it) } }
        }
        return file
    }

    fun fetchResponse(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        val source = Observable.just(url)
        val result = source.applySchedulers()
                .flatMap { it: String ->
                    var body: ResponseBody? = null
                    try {
                        val builder = Request.Builder()
                        builder.url(it)
                        // The body is emitted unread, so the subscriber must close it.
                        body = client.newCall(builder.build()).execute().body
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // A failed or bodyless call completes with no items instead of an error.
                    if (body != null) Observable.just<ResponseBody?>(body) else Observable.empty<ResponseBody?>()
                }
        return result
    }

    fun isReachable(url: String, client: OkHttpClient): Boolean {
        var reachable = false
        try {
            val builder = Request.Builder()
            // Bypasses the cache so a stored response can't report a dead URL as reachable.
            builder.cacheControl(CacheControl.FORCE_NETWORK)
            builder.url(url)
            val response: Response = client.newCall(builder.build()).execute()
            response.close()
            reachable = response.isSuccessful
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        return reachable
    }

    @JvmStatic
    fun fetchBytesSync(url: String): Pair<ByteArray, MediaType?>? {
        return fetchBytesFromClient(url, getClient());
    }

    fun fetchBytesFromClient(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            val builder = Request.Builder()
            // Always goes to the network, although the shared client has a cache.
            builder.cacheControl(CacheControl.FORCE_NETWORK)
            builder.url(url)
            val body = client.newCall(builder.build()).execute().body ?: return null
            val bytes = body.bytes()
            body.close()

            // An empty body counts as a failure and yields null.
            if (bytes.isNotEmpty()) {
                return Pair(bytes, body.contentType())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun loadBytes(url: String): Observable<ResultWrapper<Pair<ByteArray, String>?>> {
        val source = Observable.just(url)
        val result = source.applySchedulers()
                .flatMap { it: String ->
                    loadBytesWithClient(it, getClient())
                }
        return result
    }

    fun loadBytesWithClient(url: String, client: OkHttpClient): Observable<ResultWrapper<Pair<ByteArray, String>?>> {
        val source = Observable.just(url)
        val result = source.applySchedulers()
                .map { it: String ->
                    ResultWrapper(downloadBytes(it, client))
                }
        return result
    }

    private fun getClient(): OkHttpClient {
        return clientLazy.value
    }

    private fun getCache(): Cache {
        return cacheLazy.value
    }

    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        try {
            val builder = Request.Builder()
            builder.url(url)
            // No cache control is set, so the client's cache may answer.
            val response = client.newCall(builder.build()).execute()
            // A non-2xx response is closed and yields null.
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body: ResponseBody = response.body ?: return null
            val bytes = body.bytes()
            val mediaType: MediaType? = body.contentType()
            // Kotlin's toString on a null MediaType gives the text "null".
            val contentType = mediaType.toString()
            body.close()
            return Pair(bytes, contentType)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }
}
