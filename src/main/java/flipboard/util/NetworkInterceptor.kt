package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the download cache: a response that says nothing about caching is kept for a day,
 * so that bytes fetched once (share images, files) are read from the cache the next time.
 */
class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.header("Cache-Control") != null || response.header("Expires") != null) {
            return response
        }
        return response.newBuilder().removeHeader("Pragma").header("Cache-Control", "public, max-age=86400").build()
    }
}
