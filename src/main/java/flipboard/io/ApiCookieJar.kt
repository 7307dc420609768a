package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps track of cookies from our own hosts and only sends them back to those hosts.
 */
class ApiCookieJar: CookieJar {
    private fun isOwnHost(url: HttpUrl) = url.host == "api.app.example" || url.host == "test.app.example"

    var cookies: List<Cookie> = emptyList()
        private set

    fun clear() {
        cookies = emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isOwnHost(url)) {
            this.cookies = cookies
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (isOwnHost(url)) {
            cookies
        } else {
            emptyList()
        }
    }
}
