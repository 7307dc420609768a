package flipboard.service

import flipboard.util.FlipLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Calls the tracking URLs of ads (impression and click pixels) in the background; the answer is not read. */
class UrlTracker(private val client: OkHttpClient) {

    /** Calls [url] for an ad that [user] saw or clicked. */
    fun trackUrl(user: UserSession, url: String) {
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            LOG.warn("not a tracking url: %s", url)
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = response.close()

            override fun onFailure(call: Call, e: IOException) {
                LOG.warn("tracking url %s for user %s failed: %s", url, user.uid, e.toString())
            }
        })
    }

    /** Notes a call that the app makes to an ad server, in the debug log. */
    fun trackNetworkUrl(url: String) {
        LOG.debug("ad server call: %s", url)
    }

    private companion object {
        val LOG: FlipLogger = FlipLogger.getOrCreate("urltracker")
    }
}
