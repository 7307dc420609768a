package flipboard.util

import android.content.Context
import android.util.Pair
import flipboard.service.AppPrefs
import flipboard.service.FlipboardManager
import app.util.MathUtil
import i.k.RxUtil
import i.k.v.ResultWrapper
import j.a.Observable
import java.io.File
import java.io.IOException
import m.b0
import m.c_2
import m.d0
import m.d_2
import m.e0
import m.w
import m.x
import m.z

object UrlBytesCache {
    private val clientLazy: Lazy<z> = lazy {
        val builder: z.a = FlipboardManager.getInstance().getNetworkManager().getHttpClient().A()
        builder.F().add(NetworkInterceptor())
        builder.a(RequestUrlInterceptor())
        builder.a(getCache())
        builder.a()
    }
    private val cacheLazy: Lazy<c_2> = lazy {
        val context: Context = FlipboardManager.getInstance().getAppContext()
        val file = pickCacheDir(context, "download-cache", true)
        c_2(file, 33554432)
    }

    private class RequestUrlInterceptor : w {
        @Throws(IOException::class)
        override fun a(chain: w.a): d0 {
            val request = chain.e()
            val url = request.h().toString()
            val builder = request.g()
            builder.b(url)
            return chain.a(builder.a())
        }
    }

    @JvmStatic
    fun clearCache() {
        getCache().a()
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
        if (file == null || string == "internal") {
            val internalDir = dir
            dir = file
            file = internalDir
        }
        if (deleteOtherDir) {
            FlipboardManager.getInstance().runInBackground { MathUtil.deleteDir(dir) }
        }
        return file
    }

    fun fetchResponse(url: String, client: z): Observable<e0?> {
        val source = Observable.just(url)
        val result = RxUtil.applySchedulers(source)
                .e { it: String ->
                    var body: e0? = null
                    try {
                        val builder = b0.a()
                        builder.b(it)
                        body = client.a(builder.a()).execute().a()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    body
                }
        return result
    }

    fun isReachable(url: String, client: z): Boolean {
        var reachable = false
        try {
            val builder = b0.a()
            builder.a(d_2.n)
            builder.b(url)
            val response: d0 = client.a(builder.a()).execute()
            response.close()
            reachable = response.k()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        return reachable
    }

    @JvmStatic
    fun fetchBytesSync(url: String): Pair<ByteArray, x>? {
        return fetchBytesFromClient(url, getClient());
    }

    fun fetchBytesFromClient(url: String, client: z): Pair<ByteArray, x>? {
        try {
            val builder = b0.a()
            builder.a(d_2.n)
            builder.b(url)
            val body = client.a(builder.a()).execute().a() ?: return null
            val bytes = body.b()
            body.close()

            if (bytes.isNotEmpty()) {
                return Pair(bytes, body.e())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    @JvmStatic
    fun loadBytes(url: String): Observable<ResultWrapper<Pair<ByteArray, String>>> {
        val source = Observable.just(url)
        val result = RxUtil.applySchedulers(source)
                .c { it: String ->
                    loadBytesWithClient(it, getClient())
                }
        return result
    }

    fun loadBytesWithClient(url: String, client: z): Observable<ResultWrapper<Pair<ByteArray, String>>> {
        val source = Observable.just(url)
        val result = RxUtil.applySchedulers(source)
                .e { it: String ->
                    ResultWrapper(downloadBytes(it, client))
                }
        return result
    }

    private fun getClient(): z {
        return clientLazy.value
    }

    private fun getCache(): c_2 {
        return cacheLazy.value
    }

    private fun downloadBytes(url: String, client: z): Pair<ByteArray, String>? {
        try {
            val builder = b0.a()
            builder.b(url)
            val response = client.a(builder.a()).execute()
            if (!response.k()) {
                response.close()
                return null
            }
            val body: e0 = response.a() ?: return null
            val bytes = body.b()
            val mediaType: x? = body.e()
            val contentType = mediaType.toString()
            body.close()
            return Pair(bytes, contentType)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }
}
